/*
 * Converts a styled text run to a JSON object and back. toJson always writes the offsets, writes
 * each style field only when it is set, and stores font, writing and baseline as strings. fromJson
 * reads these through typed helpers, so a value of the wrong JSON kind becomes null rather than
 * throwing.
 */
package com.garrelia.core.markup

import com.garrelia.core.model.FontFace
import com.garrelia.core.model.Scope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** A run of [length] characters starting at [start] sharing one [style]. */
data class WordsRun(val start: Int, val length: Int, val style: WordsStyle) {

    /**
     * Start 3 with length 4 gives 7, one past the run's last character at index 6.
     */
    val end: Int get() = start + length

    /** Serializes this run, e.g. `{"start":0,"length":12,"size":120,"color":"#FF0000"}`; unset style fields are omitted. */
    fun toJson(): JsonObject = buildJsonObject {
        put("start", start)
        put("length", length)
        val s = style
        // The key string written here is what fromJson later passes to Scope.parse.
        s.font?.let { put("font", it.toKey()) }
        s.writing?.let { put("writing", it.name) }
        s.sizePercent?.let { put("size", it) }
        s.color?.let { put("color", it) }
        s.highlight?.let { put("highlight", it) }
        s.bold?.let { put("bold", it) }
        s.italic?.let { put("italic", it) }
        s.underline?.let { put("underline", it) }
        s.strikethrough?.let { put("strikethrough", it) }
        s.baseline?.let { put("baseline", it.name) }
    }

    companion object WordsRunParser {

        /** Reads a run back from JSON; missing or negative offsets become 0, non-objects give null. */
        fun fromJson(element: JsonElement?): WordsRun? {
            // Arrays, primitives and a null element all return null here, not an empty run.
            val o = element as? JsonObject ?: return null
            val start = (o.getIntOrNull("start") ?: 0).coerceAtLeast(0)
            // A missing length yields a zero-length run rather than a failure.
            val length = (o.getIntOrNull("length") ?: 0).coerceAtLeast(0)
            val style = WordsStyle(
                font = o.getString("font")?.let { Scope.parse(it) },
                writing = o.getString("writing")?.let { FontFace.fromName(it) },
                sizePercent = o.getIntOrNull("size"),
                color = o.getString("color"),
                highlight = o.getString("highlight"),
                bold = o.getBooleanOrNull("bold"),
                italic = o.getBooleanOrNull("italic"),
                underline = o.getBooleanOrNull("underline"),
                strikethrough = o.getBooleanOrNull("strikethrough"),
                baseline = o.getString("baseline")?.let { Baseline.fromName(it) },
            )
            return WordsRun(start, length, style)
        }

        /**
         * Only quoted values count, so a number stored under a text key reads as null.
         */
        private fun JsonObject.getString(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        /**
         * Quoted numbers such as "12" are rejected, and fractional or out-of-range numbers give
         * null through intOrNull.
         */
        private fun JsonObject.getIntOrNull(key: String): Int? =
            (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

        /**
         * A quoted "true" is rejected, so only a bare true or false sets the flag.
         */
        private fun JsonObject.getBooleanOrNull(key: String): Boolean? =
            (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
    }
}
