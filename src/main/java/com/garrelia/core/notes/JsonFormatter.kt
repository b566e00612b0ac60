/*
 * Turns a kotlinx.serialization JsonElement tree into text with a stable layout. format starts a
 * recursive walk in writeElement, which appends to one shared StringBuilder and passes the nesting
 * depth down so appendIndent can emit two spaces per level. Object keys are sorted before writing,
 * and strings are escaped by writeQuotedString. Primitives that are neither strings nor booleans
 * are rewritten by normalizeNumber into one number spelling.
 */
package com.garrelia.core.notes

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.math.BigDecimal
import kotlin.math.absoluteValue

/**
 * Deterministic JSON formatter.
 *
 * Object keys are sorted, and in pretty mode the output uses 2-space indentation,
 * one member or array item per line, and `" : "` separators.
 */
object JsonFormatter {

    /**
     * Compact mode adds no whitespace between tokens, as in {"b":[1,2]}.
     */
    fun format(json: JsonElement, pretty: Boolean = true): String = buildString {
        writeElement(json, this, indent = 0, pretty = pretty)
    }

    private fun writeElement(
        json: JsonElement,
        builder: StringBuilder,
        indent: Int,
        pretty: Boolean,
    ) {
        when (json) {
            is JsonObject -> {
                builder.append('{')
                if (pretty) builder.append('\n')
                // String.compareTo orders keys by UTF-16 code units, so "B" sorts before "a".
                val keys = json.keys.sortedWith { a, b -> compareKeys(a, b) }
                keys.forEachIndexed { index, key ->
                    if (index > 0) builder.append(if (pretty) ",\n" else ",")
                    if (pretty) appendIndent(builder, indent + 1)
                    writeQuotedString(key, builder)
                    builder.append(if (pretty) " : " else ":")
                    writeElement(json.getValue(key), builder, indent + 1, pretty)
                }
                // The closing newline is written even with no members, so an empty object at depth
                // 0 comes out as a brace, two newlines and a brace; arrays behave the same.
                if (pretty) {
                    builder.append('\n')
                    appendIndent(builder, indent)
                }
                builder.append('}')
            }

            is JsonArray -> {
                builder.append('[')
                if (pretty) builder.append('\n')
                json.forEachIndexed { index, item ->
                    if (index > 0) builder.append(if (pretty) ",\n" else ",")
                    if (pretty) appendIndent(builder, indent + 1)
                    writeElement(item, builder, indent + 1, pretty)
                }
                if (pretty) {
                    builder.append('\n')
                    appendIndent(builder, indent)
                }
                builder.append(']')
            }

            // JsonNull is itself a JsonPrimitive, so this branch must come before the primitive
            // case to be matched.
            JsonNull -> builder.append("null")

            is JsonPrimitive -> {
                if (json.isString) {
                    writeQuotedString(json.content, builder)
                } else if (json.content == "true" || json.content == "false") {
                    builder.append(json.content)
                } else {
                    builder.append(normalizeNumber(json.content))
                }
            }
        }
    }

    private fun appendIndent(builder: StringBuilder, indent: Int) {
        repeat(indent) { builder.append("  ") }
    }

    private fun compareKeys(a: String, b: String): Int = a.compareTo(b)

    private fun writeQuotedString(value: String, builder: StringBuilder) {
        builder.append('"')
        for (char in value) {
            when (char) {
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                '\b' -> builder.append("\\b")
                '\u000C' -> builder.append("\\f")
                '\\' -> builder.append("\\\\")
                '"' -> builder.append("\\\"")
                else -> {
                    if (char.code < 0x20) {
                        builder.append("\\u00")
                        builder.append("0123456789abcdef"[char.code shr 4])
                        builder.append("0123456789abcdef"[char.code and 0x0F])
                    } else {
                        builder.append(char)
                    }
                }
            }
        }
        builder.append('"')
    }

    /**
     * Integers pass through unchanged; other finite numbers are written in plain notation
     * for decimal exponents -4..15 and in scientific notation with a two-digit exponent otherwise.
     */
    fun normalizeNumber(raw: String): String {
        // Text made only of digits and minus signs, such as "-42" or "007", is returned without
        // parsing.
        if (raw.all { it.isDigit() || it == '-' }) return raw
        val asDouble = raw.toDoubleOrNull() ?: return raw
        if (asDouble.isNaN() || asDouble.isInfinite()) return raw
        // Since -0.0 == 0.0 is true, negative zero is told apart by 1.0 / -0.0 being negative
        // infinity.
        if (asDouble == 0.0) return if (1.0 / asDouble < 0) "-0" else "0"
        // Double.toString gives the shortest decimal for the value, and stripTrailingZeros then
        // turns "100.0" into 1E+2.
        val decimal = BigDecimal(asDouble.toString()).stripTrailingZeros()
        // This is the exponent of the leading digit: 1.5E20 has unscaled value 15, precision 2 and
        // scale -19, so 2 + 19 - 1 = 20.
        val exponent = decimal.precision() - decimal.scale() - 1
        if (exponent >= -4 && exponent < 16) {
            return decimal.toPlainString()
        }
        // A point goes after the first unscaled digit, so 1.5E20 gives 1.5e+20 and 0.00001 gives
        // 1e-05.
        val unscaled = decimal.unscaledValue().abs().toString()
        val mantissa = if (unscaled.length == 1) unscaled
        else "${unscaled[0]}.${unscaled.substring(1)}"
        val sign = if (asDouble < 0) "-" else ""
        val expSign = if (exponent < 0) "e-" else "e+"
        return "$sign${mantissa}${expSign}${exponent.absoluteValue.toString().padStart(2, '0')}"
    }
}
