package com.garrelia.core.markup

import java.util.UUID
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A single freehand stroke. */
data class InkStroke(
    val id: String = java.util.UUID.randomUUID().toString().uppercase(),
    val tool: PenType,
    /** `#RRGGBB`. */
    val color: String,
    /** Base stroke width. */
    val width: Double,
    /** Decoded samples. */
    val points: List<InkPoint>,
    // optional per-stroke properties (null when the key is absent)
    val sharpness: Double? = null,
    val flatness: Double? = null,
    val sensitivity: Double? = null,
    val nibAngle: Double? = null,
    val followsRoll: Boolean? = null,
    val pattern: LineStyle? = null,
    val tapePattern: String? = null,
    val revealed: Boolean? = null,
    val cutEnds: Int? = null,
    val z: Double? = null,
    val group: String? = null,
    val audio: JsonElement? = null,
    val link: JsonElement? = null,
    val author: JsonElement? = null,
) {
    /** The object this stroke was parsed from, with its [id] set; [toJson] hands it back. */
    private var cachedJson: JsonObject? = null

    /** The primitive family that renders this stroke. */
    val brushType: BrushType get() = tool.brushType

    val pathPoints: List<InkVector> get() = points.map { InkVector(it.x, it.y) }

    /**
     * The outline rectangle of the stroke: the sampled path's bounds, offset by
     * the stroke's widest extent (tape uses a narrower factor than the other tools).
     */
    @Suppress("unused")
    fun buildOutline(): InkRect {
        val bounds = InkRect.boundsOf(pathPoints)
        // Points without a size are ignored; with none at all, width alone decides the extent.
        val maxPressure = points.mapNotNull { it.size }.maxOrNull() ?: 0.0
        // Example: width 3 and largest size 5 give 5 × 1.2 + 1 = 7 for pens, or 5 × 0.75 + 1 =
        // 4.75 for tape.
        val halfWidth = max(width, maxPressure) * (if (tool == PenType.tape) 0.75 else 1.2) + 1
        return bounds.inflate(-halfWidth)
    }

    // ===== JSON =====

    fun toJson(): JsonObject {
        // A stroke from fromJson returns its source object, with its id set, so unknown keys and
        // a generated id survive a round trip. copy() builds a new instance with no cache, so
        // edited strokes are always re-encoded.
        cachedJson?.let { return it }
        val map = mutableMapOf<String, JsonElement>(
            "id" to JsonPrimitive(id),
            "tool" to JsonPrimitive(tool.name),
            "color" to JsonPrimitive(color),
            "width" to JsonPrimitive(width),
            "points" to JsonArray(points.map { encodePoint(it) }),
        )
        sharpness?.let { map["sharpness"] = JsonPrimitive(it) }
        flatness?.let { map["flatness"] = JsonPrimitive(it) }
        sensitivity?.let { map["sensitivity"] = JsonPrimitive(it) }
        nibAngle?.let { map["nibAngle"] = JsonPrimitive(it) }
        followsRoll?.let { map["followsRoll"] = JsonPrimitive(it) }
        pattern?.let { map["pattern"] = JsonPrimitive(it.name) }
        tapePattern?.let { map["tapePattern"] = JsonPrimitive(it) }
        revealed?.let { map["revealed"] = JsonPrimitive(it) }
        cutEnds?.let { map["cutEnds"] = JsonPrimitive(it) }
        z?.let { map["z"] = JsonPrimitive(it) }
        group?.let { map["group"] = JsonPrimitive(it) }
        audio?.let { map["audio"] = it }
        link?.let { map["link"] = it }
        author?.let { map["author"] = it }
        return JsonObject(map)
    }

    companion object {
        /**
         * Absent and JSON-null keys both read as null, so they are left out again on encode.
         */
        fun fromJson(obj: JsonObject): InkStroke = InkStroke(
            id = JsonReader.getString(obj, "id") ?: java.util.UUID.randomUUID().toString().uppercase(),
            tool = PenType.fromName(JsonReader.getString(obj, "tool")) ?: PenType.pen,
            color = JsonReader.getString(obj, "color") ?: "#000000",
            width = max(JsonReader.getDouble(obj, "width") ?: 3.0, 0.0),
            points = StrokeMark(obj).points,
            sharpness = JsonReader.getDouble(obj, "sharpness")?.coerceIn(0.0, 1.0),
            flatness = JsonReader.getDouble(obj, "flatness")?.coerceIn(0.0, 1.0),
            sensitivity = JsonReader.getDouble(obj, "sensitivity")?.coerceIn(0.0, 1.0),
            nibAngle = JsonReader.getDouble(obj, "nibAngle"),
            followsRoll = JsonReader.getBoolean(obj, "followsRoll"),
            pattern = JsonReader.getString(obj, "pattern")?.let { LineStyle.fromName(it) ?: LineStyle.solid },
            tapePattern = JsonReader.getString(obj, "tapePattern"),
            revealed = JsonReader.getBoolean(obj, "revealed"),
            cutEnds = JsonReader.getInt(obj, "cutEnds"),
            z = JsonReader.getDouble(obj, "z"),
            group = JsonReader.getString(obj, "group"),
            audio = obj["audio"]?.takeIf { it !is kotlinx.serialization.json.JsonNull },
            link = obj["link"]?.takeIf { it !is kotlinx.serialization.json.JsonNull },
            author = obj["author"]?.takeIf { it !is kotlinx.serialization.json.JsonNull },
        ).also { instance -> instance.cachedJson = JsonObject(obj + ("id" to JsonPrimitive(instance.id))) }

        /** Encodes a point as [x, y, time?, optional columns...] with trailing nulls dropped. */
        fun encodePoint(p: InkPoint): JsonArray {
            // Order here fixes the column order after time; changing it breaks existing data.
            val values = listOf(p.size, p.force, p.azimuth, p.altitude, p.opacity, p.roll)
            val head = mutableListOf<JsonElement>(
                JsonPrimitive(DecimalRounder.roundTo(p.x, 2)),
                JsonPrimitive(DecimalRounder.roundTo(p.y, 2)),
            )
            // x and y keep 2 decimals, time and the other columns keep 3.
            val tail = values.map { it?.let { v -> DecimalRounder.roundTo(v, 3) } }
            // Drop trailing nulls
            val lastActual = tail.indexOfLast { it != null }
            // With every optional column null the point shrinks to [x, y] or [x, y, time].
            val trimmed = if (lastActual < 0) emptyList() else tail.subList(0, lastActual + 1)

            // Columns are positional, so time must hold index 2 whenever any optional column
            // follows, even at 0. Example: time 0 with only force 0.5 encodes as [x, y, 0, null,
            // 0.5].
            if (p.t != 0.0 || trimmed.isNotEmpty()) {
                head.add(JsonPrimitive(DecimalRounder.roundTo(p.t, 3)))
            }
            // Interior nulls stay as JSON null so later columns keep their positions.
            trimmed.forEach { head.add(if (it != null) JsonPrimitive(it) else JsonNull) }
            return JsonArray(head)
        }
    }
}
