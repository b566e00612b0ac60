package com.garrelia.core.markup

import com.garrelia.core.markup.BadgeLayout.FilterCategory
import com.garrelia.core.model.JsonFields.withFields
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Edits of a page's marks as a whole: lasso selection, moving, scaling and turning a
 * selection, dragging a shape's handle, and erasing. Every function returns a new page and
 * leaves the one it was given unchanged.
 */
object MarkupOps {

    fun strokesOf(page: MarkupPage): List<InkStroke> = page.rawStrokes.map(InkStroke::fromJson)

    fun shapesOf(page: MarkupPage): List<PageShape> = page.rawShapes.map(PageShape::fromJson)

    /** [page] with its strokes replaced by [strokes]. */
    fun withStrokes(page: MarkupPage, strokes: List<InkStroke>): MarkupPage =
        BadgeLayout.rebuild(page, strokes = strokes.map { it.toJson() })

    /** True when [point] lies within [radius] of the polyline [path] (a single point counts too). */
    fun isNearPath(point: InkVector, path: List<InkVector>, radius: Double): Boolean {
        if (path.isEmpty()) return false
        if (path.size == 1) return point.distanceTo(path[0]) <= radius
        return path.zipWithNext().any { (a, b) -> point.distanceToSegment(a, b) <= radius }
    }

    /** The points a shape is reshaped by: its defining points (an ellipse: centre, then both axis ends). */
    fun handlesOf(shape: PageShape): List<InkVector> = shape.points

    /**
     * [page] with handle [handle] of shape [shapeId] dragged to [to]. Dragging an ellipse's
     * centre moves the whole ellipse; any other handle moves just that point. An unknown shape
     * or handle leaves the page as it is.
     */
    fun reshape(page: MarkupPage, shapeId: String, handle: Int, to: InkVector): MarkupPage {
        val shapes = shapesOf(page)
        val shape = shapes.firstOrNull { it.id == shapeId } ?: return page
        if (handle !in shape.points.indices) return page
        val points = if (shape.kind == ShapeKind.ellipse && handle == 0) {
            val delta = to - shape.points[0]
            shape.points.map { it + delta }
        } else {
            shape.points.toMutableList().also { it[handle] = to }
        }
        val edited = shape.copy(points = points)
        return BadgeLayout.rebuild(page, shapes = shapes.map { if (it.id == shapeId) edited.toJson() else it.toJson() })
    }

    /**
     * The marks of the kinds in [includes] that lie mostly inside the lasso [region] (more than
     * half of their points, or of a box's or image's corners and centre), widened to whole
     * groups. A region of fewer than three points selects nothing.
     */
    fun selectInLasso(
        page: MarkupPage,
        region: List<InkVector>,
        includes: Set<FilterCategory> = FilterCategory.entries.toSet(),
    ): Selection {
        if (region.size < 3) return Selection()
        fun mostlyInside(points: List<InkVector>): Boolean =
            points.isNotEmpty() && points.count { Renderer.pointInPolygon(region, it) } * 2 > points.size
        val scale = page.pdfCoordinateScale
        val strokes = strokesOf(page).filter { s ->
            val category = when (s.brushType) {
                BrushType.highlighter -> FilterCategory.highlights
                BrushType.tape -> FilterCategory.tape
                else -> FilterCategory.strokes
            }
            category in includes && mostlyInside(s.pathPoints)
        }.map { it.id }
        val shapes = if (FilterCategory.shapes !in includes) emptyList() else
            shapesOf(page).filter { mostlyInside(it.outline) }.map { it.id }
        fun framedInside(obj: JsonObject): Boolean {
            val corners = BadgeLayout.boxBounds(obj, scale)
            return mostlyInside(corners + InkRect.boundsOf(corners).center)
        }
        val boxes = page.rawBoxes.filter { box ->
            val category = if (BoxMark(box).isSticky) FilterCategory.stickyNotes else FilterCategory.textBoxes
            category in includes && framedInside(box)
        }.mapNotNull { JsonReader.getString(it, "id") }
        val images = if (FilterCategory.images !in includes) emptyList() else
            page.rawImages.filter(::framedInside).mapNotNull { JsonReader.getString(it, "id") }
        return BadgeLayout.resolve(Selection(strokes.toSet(), boxes.toSet(), shapes.toSet(), images.toSet()), page)
    }

    /**
     * [page] with the marks of [selection] moved by [delta], scaled by [factor] and turned by
     * [angle] about [pivot] (scaling and turning first, then the move). Stroke and line widths
     * scale with the marks; boxes and images keep their centre on the moved point, scale their
     * frame and add the angle to their rotation.
     */
    fun transform(
        page: MarkupPage,
        selection: Selection,
        delta: InkVector = InkVector.zero(),
        factor: Double = 1.0,
        angle: Double = 0.0,
        pivot: InkVector = InkVector.zero(),
    ): MarkupPage {
        fun map(p: InkVector): InkVector = (pivot + (p - pivot) * factor).rotateAround(angle, pivot) + delta
        val scale = page.pdfCoordinateScale

        val strokes = if (selection.strokes.isEmpty()) null else page.rawStrokes.map { obj ->
            if (JsonReader.getString(obj, "id") !in selection.strokes) obj else {
                val s = InkStroke.fromJson(obj)
                s.copy(
                    width = s.width * factor,
                    points = s.points.map { p ->
                        val q = map(InkVector(p.x, p.y))
                        p.copy(x = q.x, y = q.y, size = p.size?.let { it * factor })
                    },
                ).toJson()
            }
        }
        val shapes = if (selection.shapes.isEmpty()) null else page.rawShapes.map { obj ->
            if (JsonReader.getString(obj, "id") !in selection.shapes) obj else {
                val s = PageShape.fromJson(obj)
                s.copy(points = s.points.map(::map), width = s.width * factor, corner = s.corner?.let { it * factor }).toJson()
            }
        }
        fun framed(obj: JsonObject, ids: Set<String>): JsonObject {
            if (JsonReader.getString(obj, "id") !in ids) return obj
            val x = JsonReader.getDouble(obj, "x") ?: 0.0
            val y = JsonReader.getDouble(obj, "y") ?: 0.0
            val w = JsonReader.getDouble(obj, "width") ?: 0.3
            val h = JsonReader.getDouble(obj, "height") ?: 0.1
            val centre = map(InkVector((x + w / 2) * 1000, (y + h / 2) * scale))
            val width = w * factor
            val height = h * factor
            val rotation = (JsonReader.getDouble(obj, "rotation") ?: 0.0) + angle
            return obj.withFields(
                "x" to JsonPrimitive(centre.x / 1000 - width / 2),
                "y" to JsonPrimitive(centre.y / scale - height / 2),
                "width" to JsonPrimitive(width),
                "height" to JsonPrimitive(height),
                // No rotation is stored as a missing key.
                "rotation" to if (abs(rotation) < 1e-9) null else JsonPrimitive(rotation),
            )
        }
        val boxes = if (selection.boxes.isEmpty()) null else page.rawBoxes.map { framed(it, selection.boxes) }
        val images = if (selection.images.isEmpty()) null else page.rawImages.map { framed(it, selection.images) }
        return BadgeLayout.rebuild(page, strokes, shapes, boxes, images)
    }

    /**
     * Whether [points] scribble back and forth: at least 12 samples, a path at least four times
     * the longer side of its bounds, and at least four reversals of direction along that side.
     */
    fun isScribble(points: List<InkVector>): Boolean {
        if (points.size < 12) return false
        val bounds = InkRect.boundsOf(points)
        val span = max(bounds.width, bounds.height)
        if (span <= 0.0) return false
        val length = points.zipWithNext().sumOf { (a, b) -> a.distanceTo(b) }
        if (length < span * 4) return false
        // Reversals are counted along the longer side, ignoring jitter below 2% of it.
        val along = if (bounds.width >= bounds.height) points.map { it.x } else points.map { it.y }
        var reversals = 0
        var direction = 0
        var anchor = along[0]
        for (v in along.drop(1)) {
            val step = v - anchor
            if (abs(step) < span * 0.02) continue
            val d = if (step > 0) 1 else -1
            if (direction != 0 && d != direction) reversals++
            direction = d
            anchor = v
        }
        return reversals >= 4
    }

    /**
     * [page] without the strokes and shapes the scribble [points] runs over, or null when it runs
     * over none.
     */
    fun eraseScribble(page: MarkupPage, points: List<InkVector>): MarkupPage? {
        val erased = erase(page, points, 2.0, wholeMarks = true, kinds = BrushType.entries.toSet(), shapes = true)
        return if (erased == page) null else erased
    }

    /**
     * [page] with what the eraser [path] of [radius] touches taken away. With [wholeMarks], a
     * touched stroke goes as a whole; otherwise only its samples within reach go, and what is
     * left of it stays as separate strokes (the first piece keeps the stroke's id). Only strokes
     * of the brush [kinds] are erased, and shapes (always whole) only when [shapes] is set.
     * Returns the same page when nothing is touched.
     */
    fun erase(
        page: MarkupPage,
        path: List<InkVector>,
        radius: Double,
        wholeMarks: Boolean,
        kinds: Set<BrushType>,
        shapes: Boolean,
    ): MarkupPage {
        if (path.isEmpty()) return page
        var changed = false
        val strokes = mutableListOf<JsonObject>()
        for (obj in page.rawStrokes) {
            val s = InkStroke.fromJson(obj)
            val reach = radius + s.width / 2
            if (s.brushType !in kinds || s.pathPoints.none { isNearPath(it, path, reach) }) {
                strokes += obj
                continue
            }
            changed = true
            if (wholeMarks) continue
            // The samples out of reach, split into runs wherever a sample was erased.
            val runs = mutableListOf<MutableList<InkPoint>>()
            var current: MutableList<InkPoint>? = null
            for (p in s.points) {
                if (isNearPath(InkVector(p.x, p.y), path, reach)) {
                    current = null
                } else {
                    if (current == null) current = mutableListOf<InkPoint>().also { runs += it }
                    current.add(p)
                }
            }
            runs.forEachIndexed { i, run ->
                val id = if (i == 0) s.id else UUID.randomUUID().toString().uppercase()
                strokes += s.copy(id = id, points = run).toJson()
            }
        }
        val keptShapes = if (!shapes) page.rawShapes else page.rawShapes.filter { obj ->
            val s = PageShape.fromJson(obj)
            val line = ShapePathBuilder.buildPath(s).let { if (s.isClosed && it.isNotEmpty()) it + it.first() else it }
            val touched = path.any { isNearPath(it, line, radius + s.width / 2) }
            if (touched) changed = true
            !touched
        }
        if (!changed) return page
        return BadgeLayout.rebuild(page, strokes = strokes, shapes = keptShapes)
    }
}
