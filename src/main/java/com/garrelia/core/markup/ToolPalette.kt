/*
 * Keeps an immutable palette of hex colour strings and stroke widths plus the selected index into
 * each, and every edit returns a new copy. addColor refuses to grow past 12 colours and
 * removeColor refuses to shrink below 3, while no method here adds or removes widths.
 * withColorAndWidth reuses a matching entry before adding or overwriting one. fromJson falls back
 * to a given palette whenever a field is missing or has the wrong type.
 */
package com.garrelia.core.markup

import kotlin.math.abs
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A customisable palette of colours and stroke widths, with the index of the
 * selected entry of each.
 */
data class ToolPalette(
    val colors: List<String>,
    val widths: List<Double>,
    val color: Int = 0,
    val width: Int = 1,
) {
    /**
     * An out-of-range selection falls back to the first entry, and an empty list falls back to a
     * fixed default.
     */
    val selectedColor: String get() = colors.getOrNull(color) ?: colors.firstOrNull() ?: "#1C1C1E"
    val selectedWidth: Double get() = widths.getOrNull(width) ?: widths.firstOrNull() ?: 2.5

    fun addColor(hex: String): ToolPalette {
        if (colors.size >= 12) return this
        // The new colour lands at the old size, so setting color to colors.size selects it.
        return copy(colors = colors + hex, color = colors.size)
    }

    fun removeColor(index: Int): ToolPalette {
        if (colors.size <= 3 || index !in colors.indices) return this
        val next = colors.toMutableList().apply { removeAt(index) }
        // Removing an entry before the selection shifts the selection down by one, and the min
        // keeps it in range; with 5 colours and color = 4, removing index 4 leaves color at 3.
        return copy(colors = next, color = min(if (index < color) color - 1 else color, next.size - 1))
    }

    /**
     * Selects the given colour and width, adding the colour if the palette has room
     * and otherwise overwriting the selected entry.
     */
    fun withColorAndWidth(hex: String, width: Double): ToolPalette {
        var p = this
        // Hex is matched case-insensitively, so an existing entry is selected rather than
        // duplicated.
        val existing = p.colors.indexOfFirst { it.equals(hex, ignoreCase = true) }
        if (existing >= 0) {
            p = p.copy(color = existing)
        } else if (p.colors.size < 12) {
            p = p.addColor(hex)
        } else if (p.color in p.colors.indices) {
            val next = p.colors.toMutableList().apply { this[p.color] = hex }
            p = p.copy(colors = next)
        }
        // Widths match within 0.05, so 2.53 selects an existing 2.5; with no match the selected
        // width is overwritten, since widths are never appended.
        val wi = p.widths.indexOfFirst { abs(it - width) < 0.05 }
        if (wi >= 0) {
            p = p.copy(width = wi)
        } else if (p.width in p.widths.indices) {
            val next = p.widths.toMutableList().apply { this[p.width] = width }
            p = p.copy(widths = next)
        }
        return p
    }

    fun setColorAt(index: Int, hex: String): ToolPalette {
        if (index !in colors.indices) return this
        val next = colors.toMutableList().apply { this[index] = hex }
        return copy(colors = next, color = index)
    }

    fun setWidthAt(index: Int, width: Double): ToolPalette {
        if (index !in widths.indices) return this
        val next = widths.toMutableList().apply { this[index] = width }
        return copy(widths = next, width = index)
    }

    fun toJson(): JsonObject = JsonObject(buildMap {
        put("colors", JsonArray(colors.map { JsonPrimitive(it) }))
        put("color", JsonPrimitive(color))
        put("widths", JsonArray(widths.map { JsonPrimitive(it) }))
        put("width", JsonPrimitive(width))
    })

    companion object {
        fun fromJson(element: JsonElement?, fallback: ToolPalette): ToolPalette {
            val obj = element as? JsonObject ?: return fallback
            // Non-string colour entries and non-numeric widths are dropped one by one, while a
            // missing or wrongly typed field returns fallback as a whole.
            val colors = (obj["colors"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                ?: return fallback
            val widths = (obj["widths"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                ?: return fallback
            val color = (obj["color"] as? JsonPrimitive)?.intOrNull ?: return fallback
            val width = (obj["width"] as? JsonPrimitive)?.intOrNull ?: return fallback
            return ToolPalette(colors, widths, color, width)
        }
    }
}
