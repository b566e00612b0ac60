package com.garrelia.core.markup

import com.garrelia.core.model.JsonFields.withFields
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Where the marks of a selection lie on a page (page units: x across 0…1000, y down
 * 0…pdfCoordinateScale), which mark lies under a point, and clippings: a selection's marks
 * lifted off a page so they can be kept as a sticker and placed again.
 *
 * Boxes and images store their frame as fractions of the page (x and width of its width, y and
 * height of its height) and turn by `rotation` radians about their centre.
 */
object BadgeLayout {

    /** The kinds of mark a lasso, a tap or an eraser can be limited to. */
    enum class FilterCategory {
        strokes, highlights, tape, shapes, textBoxes, stickyNotes, images;

        companion object {
            /** Exact, case-sensitive name lookup; a null or unknown name gives null. */
            fun fromName(name: String?): FilterCategory? = entries.firstOrNull { it.name == name }
        }
    }

    /**
     * Marks taken off a page. Boxes and images keep their page fractions, which refer to a page
     * [pageHeight] units high (and 1000 wide).
     */
    data class Clipping(
        val strokes: List<InkStroke>,
        val shapes: List<PageShape>,
        val boxes: List<JsonObject>,
        val images: List<JsonObject>,
        val pageHeight: Double,
    ) {
        val isEmpty: Boolean get() = strokes.isEmpty() && shapes.isEmpty() && boxes.isEmpty() && images.isEmpty()
    }

    private fun idOf(obj: JsonObject): String? = JsonReader.getString(obj, "id")

    private fun categoryOf(mark: Mark): FilterCategory = when (mark) {
        is Mark.Stroke -> when (PenType.fromName(JsonReader.getString(mark.mark.json, "tool"))?.brushType) {
            BrushType.highlighter -> FilterCategory.highlights
            BrushType.tape -> FilterCategory.tape
            else -> FilterCategory.strokes
        }
        is Mark.Shape -> FilterCategory.shapes
        is Mark.Box -> if (mark.mark.isSticky) FilterCategory.stickyNotes else FilterCategory.textBoxes
        is Mark.Image -> FilterCategory.images
    }

    private fun jsonOf(mark: Mark): JsonObject = when (mark) {
        is Mark.Stroke -> mark.mark.json
        is Mark.Shape -> mark.mark.json
        is Mark.Box -> mark.mark.json
        is Mark.Image -> mark.mark.json
    }

    private fun selectionOf(mark: Mark, id: String): Selection = when (mark) {
        is Mark.Stroke -> Selection(strokes = setOf(id))
        is Mark.Shape -> Selection(shapes = setOf(id))
        is Mark.Box -> Selection(boxes = setOf(id))
        is Mark.Image -> Selection(images = setOf(id))
    }

    /** The four corners of a framed mark (box or image) in page units, turned by its rotation. */
    fun boxBounds(box: JsonObject, scale: Double): List<InkVector> {
        // The defaults are those a box or image reads when the field is missing.
        val x = JsonReader.getDouble(box, "x") ?: 0.0
        val y = JsonReader.getDouble(box, "y") ?: 0.0
        val w = JsonReader.getDouble(box, "width") ?: 0.3
        val h = JsonReader.getDouble(box, "height") ?: 0.1
        val rotation = JsonReader.getDouble(box, "rotation") ?: 0.0
        val corners = listOf(
            InkVector(x * 1000, y * scale), InkVector((x + w) * 1000, y * scale),
            InkVector((x + w) * 1000, (y + h) * scale), InkVector(x * 1000, (y + h) * scale),
        )
        if (rotation == 0.0) return corners
        val centre = InkVector((x + w / 2) * 1000, (y + h / 2) * scale)
        return corners.map { it.rotateAround(rotation, centre) }
    }

    private fun markBounds(mark: Mark, scale: Double): InkRect = when (mark) {
        is Mark.Stroke -> InkStroke.fromJson(mark.mark.json).buildOutline()
        is Mark.Shape -> PageShape.fromJson(mark.mark.json).bounds
        is Mark.Box -> InkRect.boundsOf(boxBounds(mark.mark.json, scale))
        is Mark.Image -> InkRect.boundsOf(boxBounds(mark.mark.json, scale))
    }

    private fun isSelected(mark: Mark, selection: Selection): Boolean {
        val id = idOf(jsonOf(mark)) ?: return false
        return when (mark) {
            is Mark.Stroke -> id in selection.strokes
            is Mark.Shape -> id in selection.shapes
            is Mark.Box -> id in selection.boxes
            is Mark.Image -> id in selection.images
        }
    }

    /** The bounds of the marks of [selection] on [page]; EMPTY when none of them is there. */
    fun bounds(selection: Selection, page: MarkupPage): InkRect =
        page.allZ.filter { isSelected(it, selection) }
            .fold(InkRect.EMPTY) { acc, mark -> acc.union(markBounds(mark, page.pdfCoordinateScale)) }

    /** [selection] widened by every mark that shares a group with one of its marks. */
    fun resolve(selection: Selection, page: MarkupPage): Selection {
        val marks = page.allZ
        val groups = marks.filter { isSelected(it, selection) }
            .mapNotNull { JsonReader.getString(jsonOf(it), "group") }.toSet()
        if (groups.isEmpty()) return selection
        var out = selection
        for (mark in marks) {
            val json = jsonOf(mark)
            if (JsonReader.getString(json, "group") !in groups) continue
            val id = idOf(json) ?: continue
            out = union(out, selectionOf(mark, id))
        }
        return out
    }

    private fun union(a: Selection, b: Selection) = Selection(
        strokes = a.strokes + b.strokes, boxes = a.boxes + b.boxes,
        shapes = a.shapes + b.shapes, images = a.images + b.images,
    )

    /** Whether [point] touches [mark], allowing [tolerance] units of slack. */
    private fun touches(mark: Mark, point: InkVector, tolerance: Double, scale: Double): Boolean = when (mark) {
        is Mark.Stroke -> {
            val stroke = InkStroke.fromJson(mark.mark.json)
            MarkupOps.isNearPath(point, stroke.pathPoints, stroke.width / 2 + tolerance)
        }
        is Mark.Shape -> {
            val shape = PageShape.fromJson(mark.mark.json)
            val path = ShapePathBuilder.buildPath(shape)
            // A filled closed shape is hit anywhere inside; otherwise only its line is.
            (shape.isClosed && shape.fill != null && Renderer.pointInPolygon(path, point)) ||
                MarkupOps.isNearPath(point, if (shape.isClosed && path.isNotEmpty()) path + path.first() else path,
                    shape.width / 2 + tolerance)
        }
        is Mark.Box, is Mark.Image -> {
            val corners = boxBounds(jsonOf(mark), scale)
            Renderer.pointInPolygon(corners, point) ||
                MarkupOps.isNearPath(point, corners + corners.first(), tolerance)
        }
    }

    /**
     * The topmost mark of a kind in [categories] under [point], with the marks grouped with it
     * after it, or null when nothing is hit.
     */
    fun hitTest(
        page: MarkupPage,
        point: InkVector,
        categories: Set<FilterCategory>,
        tolerance: Double = 0.0,
    ): Selection? {
        val scale = page.pdfCoordinateScale
        // allZ runs from the bottom up, so the last hit is the one drawn on top.
        val mark = page.allZ.lastOrNull { categoryOf(it) in categories && touches(it, point, tolerance, scale) }
            ?: return null
        val id = idOf(jsonOf(mark)) ?: return null
        return resolve(selectionOf(mark, id), page)
    }

    /** The shapes that draw a text, for searching it. */
    fun textShapes(page: MarkupPage): List<PageShape> =
        page.rawShapes.map(PageShape::fromJson).filter { !it.text.isNullOrBlank() }

    /** [page] with the given lists replaced; a null list is left as it is. */
    fun rebuild(
        page: MarkupPage,
        strokes: List<JsonObject>? = null,
        shapes: List<JsonObject>? = null,
        boxes: List<JsonObject>? = null,
        images: List<JsonObject>? = null,
    ): MarkupPage {
        val now = System.currentTimeMillis()
        var out = page
        strokes?.let { out = out.withList("strokes", it, now) }
        shapes?.let { out = out.withList("shapes", it, now) }
        boxes?.let { out = out.withList("boxes", it, now) }
        images?.let { out = out.withList("images", it, now) }
        return out
    }

    /** [page] with all four lists replaced. */
    fun build(
        page: MarkupPage,
        strokes: List<InkStroke>,
        shapes: List<PageShape>,
        boxes: List<JsonObject>,
        images: List<JsonObject>,
    ): MarkupPage = rebuild(page, strokes.map { it.toJson() }, shapes.map { it.toJson() }, boxes, images)

    /** The marks of [selection] on [page], as they are. */
    fun capture(page: MarkupPage, selection: Selection): Clipping = Clipping(
        strokes = page.rawStrokes.filter { idOf(it) in selection.strokes }.map(InkStroke::fromJson),
        shapes = page.rawShapes.filter { idOf(it) in selection.shapes }.map(PageShape::fromJson),
        boxes = page.rawBoxes.filter { idOf(it) in selection.boxes },
        images = page.rawImages.filter { idOf(it) in selection.images },
        pageHeight = page.pdfCoordinateScale,
    )

    /**
     * Places a copy of [clipping] on [page], moved by [offset], above everything already there.
     * Every placed mark gets a new id and the copies of a group a new group id, so the copy never
     * joins the marks it was taken from. Returns the page and the selection of the placed marks.
     */
    fun place(page: MarkupPage, clipping: Clipping, offset: InkVector = InkVector.zero()): Pair<MarkupPage, Selection> {
        val scale = page.pdfCoordinateScale
        val groups = mutableMapOf<String, String>()
        fun newId() = UUID.randomUUID().toString().uppercase()
        fun newGroup(group: String?): String? = group?.let { groups.getOrPut(it) { newId() } }

        // The copies keep their order among themselves and start one above the page's top z.
        val zs = (clipping.strokes.map { it.z } + clipping.shapes.map { it.z } +
            (clipping.boxes + clipping.images).map { JsonReader.getDouble(it, "z") })
            .withIndex().sortedWith(compareBy({ it.value ?: Double.NEGATIVE_INFINITY }, { it.index }))
        val zOf = DoubleArray(zs.size)
        zs.forEachIndexed { rank, entry -> zOf[entry.index] = page.maxZ + 1 + rank }
        var k = 0

        val strokes = clipping.strokes.map { s ->
            s.copy(
                id = newId(), group = newGroup(s.group), z = zOf[k++],
                points = s.points.map { it.copy(x = it.x + offset.x, y = it.y + offset.y) },
            )
        }
        val shapes = clipping.shapes.map { s ->
            s.copy(id = newId(), group = newGroup(s.group), z = zOf[k++], points = s.points.map { it + offset })
        }

        // A framed mark keeps its size in page units, so its height fraction is rescaled from
        // the clipping's page to this one.
        fun placeFramed(obj: JsonObject): JsonObject {
            val y = JsonReader.getDouble(obj, "y") ?: 0.0
            val h = JsonReader.getDouble(obj, "height")
            val fields = mutableListOf<Pair<String, JsonElement?>>(
                "id" to JsonPrimitive(newId()),
                "x" to JsonPrimitive((JsonReader.getDouble(obj, "x") ?: 0.0) + offset.x / 1000),
                "y" to JsonPrimitive((y * clipping.pageHeight + offset.y) / scale),
                "z" to JsonPrimitive(zOf[k++]),
            )
            h?.let { fields += "height" to JsonPrimitive(it * clipping.pageHeight / scale) }
            newGroup(JsonReader.getString(obj, "group"))?.let { fields += "group" to JsonPrimitive(it) }
            return obj.withFields(*fields.toTypedArray())
        }
        val boxes = clipping.boxes.map(::placeFramed)
        val images = clipping.images.map(::placeFramed)

        val placed = rebuild(
            page,
            strokes = if (strokes.isEmpty()) null else page.rawStrokes + strokes.map { it.toJson() },
            shapes = if (shapes.isEmpty()) null else page.rawShapes + shapes.map { it.toJson() },
            boxes = if (boxes.isEmpty()) null else page.rawBoxes + boxes,
            images = if (images.isEmpty()) null else page.rawImages + images,
        )
        val selection = Selection(
            strokes = strokes.map { it.id }.toSet(),
            boxes = boxes.mapNotNull(::idOf).toSet(),
            shapes = shapes.map { it.id }.toSet(),
            images = images.mapNotNull(::idOf).toSet(),
        )
        return placed to selection
    }
}
