package com.garrelia.core.notes

import java.text.BreakIterator

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Text helpers for notes and highlights.
 */
internal object TextUtils {
    /**
     * NEL is listed on its own because isWhitespace does not count U+0085, so it would otherwise
     * survive the trim.
     */
    fun trim(s: String): String =
        s.trim { ch -> ch.isWhitespace() || ch == '\u0085' }

    fun splitLines(text: String): List<String> =
        // Splits on each line-break character on its own, so "\r\n"
        // yields an empty entry between the two parts.
        text.split('\n', '\r', '\u000B', '\u000C', '\u0085', '\u2028', '\u2029')

    fun truncateToGraphemes(s: String, max: Int): String {
        // A string of at most max UTF-16 units cannot hold more than max graphemes.
        if (s.length <= max) return s
        val it = BreakIterator.getCharacterInstance()
        it.setText(s)
        var end = 0
        repeat(max) { _ ->
            val next = it.following(end)
            if (next == BreakIterator.DONE) return s // fewer graphemes than max: keep the whole string
            end = next
        }
        return s.substring(0, end)
    }

    /** Non-null only for JSON string primitives. */
    fun primitiveString(element: JsonElement?): String? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.content
}

internal fun String.truncateToGraphemes(max: Int): String = TextUtils.truncateToGraphemes(this, max)

internal fun String.splitLines(): List<String> = TextUtils.splitLines(this)

/** The text as notes are exported and shown: [TextUtils.trim]med. */
internal fun String.cleanText(): String = TextUtils.trim(this)
