/*
 * Reads a stroke's fields directly from its JSON object on every access, substituting defaults for
 * absent values and folding tool names onto a smaller set; nothing is cached, so each property
 * read parses the JSON again.
 */
package com.garrelia.core.markup

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/// A typed view over a stroke's JSON mark.
data class StrokeMark(val json: JsonObject) {
    val id: String get() = json.getString("id") ?: ""

    // Other tool names map onto the current set; unknown names are
    // treated as ballPen.
    val tool: String get() = when (json.getString("tool") ?: "pen") {
        "highlighter", "marker" -> "highlighter"
        "fountainPen" -> "fountainPen"
        "brushPen", "watercolor" -> "brushPen"
        "ballPen", "pen", "monoline" -> "ballPen"
        "pencil", "crayon" -> "pencil"
        "tape" -> "tape"
        else -> "ballPen"
    }
    /**
     * An absent width falls back to 3.0.
     */
    val width: Double get() = json.getDouble("width") ?: 3.0
    /**
     * Unlike width, z has no default and stays null when absent.
     */
    val z: Double? get() = json.getDouble("z")
    /**
     * Malformed entries are dropped one by one rather than voiding the list:
     * [[1,2],["a",3],[4,5,0.5]] gives two points, the second with t 0.5.
     */
    val points: List<InkPoint>
        get() = (json["points"] as? JsonArray)?.mapNotNull { point ->
            val row = point as? JsonArray ?: return@mapNotNull null
            // Yields null for an index past the row's end or a non-numeric value.
            fun numberAt(i: Int): Double? = (row.getOrNull(i) as? JsonPrimitive)?.doubleOrNull
            // Only x and y are required; t defaults to 0.0 and the channels at indices 3 to 8 stay
            // null.
            InkPoint(
                x = numberAt(0) ?: return@mapNotNull null,
                y = numberAt(1) ?: return@mapNotNull null,
                t = numberAt(2) ?: 0.0,
                size = numberAt(3), force = numberAt(4), azimuth = numberAt(5),
                altitude = numberAt(6), opacity = numberAt(7), roll = numberAt(8),
            )
        } ?: emptyList()
}
