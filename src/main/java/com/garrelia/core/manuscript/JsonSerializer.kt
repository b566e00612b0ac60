/*
 * Turns a kotlinx JsonElement tree into compact JSON text with no whitespace, sorting each
 * object's keys so equal trees give the same string. serialize owns one StringBuilder that
 * writeElement fills by recursing through objects and arrays, while writeString quotes keys and
 * string primitives.
 */
package com.garrelia.core.manuscript

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Writes JSON with object keys in sorted order. */
object JsonSerializer {
    fun serialize(value: JsonElement): String {
        val out = StringBuilder()
        writeElement(value, out)
        return out.toString()
    }

    private fun writeElement(value: JsonElement, out: StringBuilder) {
        when (value) {
            is JsonObject -> {
                out.append('{')
                // Keys sort by natural String order, so {"b":1,"a":2} is written as {"a":2,"b":1};
                // getValue cannot fail because each key comes from the object's own key set.
                value.keys.sorted().forEachIndexed { index, key ->
                    if (index > 0) {
                        out.append(',')
                    }
                    writeString(key, out)
                    out.append(':')
                    writeElement(value.getValue(key), out)
                }
                out.append('}')
            }
            is JsonArray -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) {
                        out.append(',')
                    }
                    writeElement(item, out)
                }
                out.append(']')
            }
            JsonNull -> {
                out.append("null")
            }
            is JsonPrimitive -> {
                if (value.isString) {
                    writeString(value.content, out)
                } else {
                    // Numbers and booleans are written from their content unquoted and unchanged.
                    out.append(value.content)
                }
            }
        }
    }

    private fun writeString(value: String, out: StringBuilder) {
        out.append('"')
        for (char in value) {
            // Besides the usual escapes, a forward slash is written as \/.
            when (char) {
                '\\' -> out.append("\\\\")
                '"' -> out.append("\\\"")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '/' -> out.append("\\/")
                else -> {
                    if (char.code < 0x20) {
                        out.append("\\u").append(String.format("%04x", char.code))
                        } else {
                        out.append(char)
                    }
                }
            }
        }
        out.append('"')
    }
}
