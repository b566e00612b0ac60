/*
 * Models one drawn shape on a page and converts it to and from JSON, plus geometry helpers that
 * turn a drag between two points into a new shape. Ellipses are stored as three points (a center
 * and two axis ends) and are expanded into a sampled outline on demand, while other kinds use
 * their points directly. fromJson keeps the source object so that toJson can return it unchanged
 * until the shape is copied. createShape copies a template shape, keeping its styling and
 * replacing its id, kind and points, with buildPoints and the private helpers laying out preset
 * vertices inside a bounding rect.
 */
package com.garrelia.core.markup

import com.garrelia.core.storage.string
import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class PageShape(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val kind: ShapeKind,
    val points: List<InkVector>,
    val color: String = "#1C1C1EFF",
    val width: Double = 3.0,
    val pattern: LineStyle = LineStyle.solid,
    val fill: String? = null,
    val corner: Double? = null,
    val startArrow: Boolean? = null,
    val endArrow: Boolean? = null,
    val text: String? = null,
    val words: JsonElement? = null,
    val z: Double? = null,
    val locked: Boolean? = null,
    val group: String? = null,
    val audio: JsonElement? = null,
    val link: JsonElement? = null,
    val author: JsonElement? = null,
) {
    /**
     * Set only by fromJson. Because this is a body property rather than a constructor parameter,
     * copy() leaves it null, so any edited copy is serialized afresh from its fields.
     */
    private var cachedJson: JsonObject? = null

    val outline: List<InkVector>
        get() {
            // Points are read as the center, the end of the first axis and the end of the second
            // axis. The outline samples 72 angles, 5 degrees apart, of c + ex·cos a + ey·sin a. An
            // ellipse with fewer than 3 points falls through and returns its raw points.
            if (kind == ShapeKind.ellipse && points.size >= 3) {
                val c = points[0]
                val ex = points[1] - c
                val ey = points[2] - c
                return (0 until 72).map { i ->
                    val a = i.toDouble() / 72.0 * 2 * Math.PI
                    c + ex * cos(a) + ey * sin(a)
                }
            }
            return points
        }

    val isClosed: Boolean
        get() = kind == ShapeKind.polygon || kind == ShapeKind.ellipse

    /**
     * The outline's box is inflated by the negated value of half the stroke width plus one, so
     * width 3 passes -2.5.
     */
    val bounds: InkRect
        get() = InkRect.boundsOf(outline).inflate(-(width / 2 + 1))

    fun toJson(): JsonObject {
        // A parsed shape returns its source object verbatim, including any keys this class does
        // not read.
        cachedJson?.let { return it }
        val serializedPoints = JsonArray(points.map { it.toJson() })
        // mutableMapOf keeps insertion order, so keys come out in this order. Null optional fields
        // are omitted rather than written as JSON null.
        val map = mutableMapOf<String, JsonElement>()
        map["id"] = JsonPrimitive(id)
        map["kind"] = JsonPrimitive(kind.name)
        map["points"] = serializedPoints
        map["color"] = JsonPrimitive(color)
        map["width"] = JsonPrimitive(width)
        map["pattern"] = JsonPrimitive(pattern.name)
        fill?.let { map["fill"] = JsonPrimitive(it) }
        corner?.let { map["corner"] = JsonPrimitive(it) }
        startArrow?.let { map["startArrow"] = JsonPrimitive(it) }
        endArrow?.let { map["endArrow"] = JsonPrimitive(it) }
        text?.let { map["text"] = JsonPrimitive(it) }
        words?.let { map["words"] = it }
        z?.let { map["z"] = JsonPrimitive(it) }
        locked?.let { map["locked"] = JsonPrimitive(it) }
        group?.let { map["group"] = JsonPrimitive(it) }
        audio?.let { map["audio"] = it }
        link?.let { map["link"] = it }
        author?.let { map["author"] = it }
        return JsonObject(map)
    }

    companion object {
        fun fromJson(obj: JsonObject): PageShape {
            val kindName = obj.string("kind")
            // An unknown or missing kind falls back to polyline rather than failing.
            val kind = ShapeKind.fromName(kindName) ?: ShapeKind.polyline
            val rawPoints = obj["points"] as? JsonArray
            // A single unreadable point discards the whole list
            val pts = rawPoints?.let { array ->
                val parsed = ArrayList<InkVector>(array.size)
                for (element in array) {
                    parsed.add(InkVector.fromJson(element) ?: return@let null)
                }
                parsed
            } ?: emptyList()
            val shape = PageShape(
                id = obj.string("id") ?: UUID.randomUUID().toString().uppercase(),
                kind = kind,
                points = pts,
                color = obj.string("color") ?: "#1C1C1EFF",
                width = maxOf(obj.getDouble("width") ?: 3.0, 0.0),
                pattern = LineStyle.fromName(obj.string("pattern")) ?: LineStyle.solid,
                fill = obj.string("fill"),
                corner = obj.getDouble("corner"),
                startArrow = obj.getBoolean("startArrow"),
                endArrow = obj.getBoolean("endArrow"),
                text = obj.string("text"),
                words = obj["words"]?.takeUnless { it is JsonNull },
                z = obj.getDouble("z"),
                locked = obj.getBoolean("locked"),
                group = obj.string("group"),
                audio = obj["audio"]?.takeUnless { it is JsonNull },
                link = obj["link"]?.takeUnless { it is JsonNull },
                author = obj["author"]?.takeUnless { it is JsonNull },
            )
            // Caching the input makes a later toJson return exactly what was read.
            shape.cachedJson = obj
            return shape
        }

        fun buildPoints(kind: ShapePreset, rect: InkRect): List<InkVector> {
            val x = rect.minX; val y = rect.minY
            val w = rect.width; val h = rect.height
            // Maps normalized 0..1 coordinates into rect. For a 100×50 rect at (10,20), p(0.5,
            // 0.0) is (60, 20).
            fun p(nx: Double, ny: Double) = InkVector(x + nx * w, y + ny * h)
            return when (kind) {
                ShapePreset.rectangle, ShapePreset.roundedRectangle ->
                    listOf(p(0.0, 0.0), p(1.0, 0.0), p(1.0, 1.0), p(0.0, 1.0))
                ShapePreset.triangle -> listOf(p(0.5, 0.0), p(1.0, 1.0), p(0.0, 1.0))
                ShapePreset.rightTriangle -> listOf(p(0.0, 0.0), p(1.0, 1.0), p(0.0, 1.0))
                ShapePreset.diamond -> listOf(p(0.5, 0.0), p(1.0, 0.5), p(0.5, 1.0), p(0.0, 0.5))
                ShapePreset.pentagon -> polygonPoints(5, rect, -PI / 2)
                ShapePreset.hexagon -> polygonPoints(6, rect, PI / 6)
                ShapePreset.star -> starPoints(5, rect)
                ShapePreset.parallelogram ->
                    listOf(p(0.22, 0.0), p(1.0, 0.0), p(0.78, 1.0), p(0.0, 1.0))
                ShapePreset.trapezoid ->
                    listOf(p(0.22, 0.0), p(0.78, 0.0), p(1.0, 1.0), p(0.0, 1.0))
                ShapePreset.arrowRight ->
                    listOf(p(0.0, 0.3), p(0.62, 0.3), p(0.62, 0.0), p(1.0, 0.5),
                           p(0.62, 1.0), p(0.62, 0.7), p(0.0, 0.7))
                ShapePreset.cross -> listOf(
                    p(0.35, 0.0), p(0.65, 0.0), p(0.65, 0.35), p(1.0, 0.35),
                    p(1.0, 0.65), p(0.65, 0.65), p(0.65, 1.0), p(0.35, 1.0),
                    p(0.35, 0.65), p(0.0, 0.65), p(0.0, 0.35), p(0.35, 0.35),
                )
                ShapePreset.heart -> {
                    (0 until 64).map { i ->
                        val t = i.toDouble() / 64.0 * 2 * PI
                        // 16·sin³t spans -16..16, so adding 17 and dividing by 34 keeps nx within
                        // about 0.03..0.97 of the width.
                        val nx = (16 * sin(t).pow(3.0) + 17.0) / 34.0
                        val ny = (-(13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t)) + 17.5) / 30.0
                        p(nx, ny)
                    }
                }
                // These presets yield no vertices here. Lines and arrows use the drag points,
                // ellipses and circles use triangleFromBounds, and auto makes no shape.
                ShapePreset.line, ShapePreset.arrow, ShapePreset.doubleArrow,
                ShapePreset.ellipse, ShapePreset.circle, ShapePreset.auto -> emptyList()
            }
        }

        fun createShape(
            kind: ShapePreset,
            a: InkVector,
            b: InkVector,
            template: PageShape,
        ): PageShape? {
            // The drag endpoints a and b may come in any order, and the rect is their bounding
            // box.
            var rect = InkRect.boundsOf(listOf(a, b))
            val id = UUID.randomUUID().toString().uppercase()

            // linear shapes
            if (kind == ShapePreset.line ||
                kind == ShapePreset.arrow ||
                kind == ShapePreset.doubleArrow) {
                // A plain line clears both arrows, arrow sets only endArrow, and doubleArrow sets
                // both. Fill is dropped.
                return template.copy(
                    id = id,
                    kind = ShapeKind.line,
                    points = listOf(a, b),
                    fill = null,
                    endArrow = if (kind == ShapePreset.line) null else true,
                    startArrow = if (kind == ShapePreset.doubleArrow) true else null,
                )
            }

            // point-based shapes
            val points: List<InkVector>
            val shapeKind: ShapeKind
            var corner = template.corner

            when (kind) {
                ShapePreset.ellipse, ShapePreset.circle -> {
                    if (kind == ShapePreset.circle) {
                        // The square's side is the larger extent, anchored at a and growing toward
                        // b. For example, a=(100,100) and b=(40,130) give side 60, ox 40 and oy
                        // 100, so the square spans (40,100)-(100,160). When a.x equals b.x, the
                        // square grows toward smaller x.
                        val side = maxOf(rect.width, rect.height)
                        val ox = if (a.x < b.x) a.x else a.x - side
                        val oy = if (a.y < b.y) a.y else a.y - side
                        rect = InkRect(ox, oy, ox + side, oy + side)
                    }
                    shapeKind = ShapeKind.ellipse
                    // Three points in the form that outline expects for ellipses.
                    points = triangleFromBounds(rect)
                }
                // auto produces no shape, so the caller gets null.
                ShapePreset.auto -> return null
                else -> {
                    shapeKind = ShapeKind.polygon
                    points = buildPoints(kind, rect)
                    if (kind == ShapePreset.roundedRectangle) {
                        // The radius is 18% of the shorter side, never below 2, so a 100×50 rect
                        // gives 9. Other polygon kinds keep the template's corner value.
                        corner = maxOf(minOf(rect.width, rect.height) * 0.18, 2.0)
                    }
                }
            }

            // All styling not named here, including the arrow flags, comes from template.
            return template.copy(
                id = id,
                kind = shapeKind,
                points = points,
                corner = corner,
            )
        }

        fun triangleFromBounds(rect: InkRect): List<InkVector> {
            val c = rect.center
            // For rect (0,0)-(100,60) this gives (50,30), (100,30) and (50,60), that is, semi-axes
            // of 50 and 30.
            return listOf(c, InkVector(rect.maxX, c.y), InkVector(c.x, rect.maxY))
        }

        private fun starPoints(spikes: Int, rect: InkRect): List<InkVector> {
            val c = rect.center
            // Vertices alternate between outer (radius 1) and inner (0.42) points, scaled
            // separately by half the width and half the height. With 5 spikes there are 10
            // vertices 36° apart, and the first, at angle -π/2, lands on minY.
            val steps = spikes * 2
            return (0 until steps).map { i ->
                val angle = -PI / 2 + i.toDouble() / steps.toDouble() * 2 * PI
                val r = if (i % 2 == 0) 1.0 else 0.42
                InkVector(
                    c.x + cos(angle) * rect.width / 2 * r,
                    c.y + sin(angle) * rect.height / 2 * r,
                )
            }
        }

        private fun polygonPoints(sides: Int, rect: InkRect, offset: Double): List<InkVector> {
            val c = rect.center
            return (0 until sides).map { i ->
                val angle = offset + i.toDouble() / sides.toDouble() * 2 * PI
                InkVector(
                    c.x + cos(angle) * rect.width / 2,
                    c.y + sin(angle) * rect.height / 2,
                )
            }
        }
    }
}
