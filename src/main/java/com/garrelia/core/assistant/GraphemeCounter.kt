package com.garrelia.core.assistant

import java.text.BreakIterator
import java.util.Locale

/**
 * Counts grapheme clusters: a decomposed “é” (e + U+0301) is two chars but one grapheme cluster.
 */
object GraphemeCounter {
    /** Every char below U+0300 other than '\r' is its own cluster. */
    fun isPlainRange(sequence: CharSequence, from: Int, to: Int): Boolean {
        for (i in from until to) {
            val ch = sequence[i]
            // Code points from U+0300 up include combining marks and surrogates. '\r' is excluded
            // because "\r\n" forms one cluster.
            if (ch.code >= 0x300 || ch == '\r') return false
        }
        return true
    }

    fun countGraphemes(text: String): Int {
        // In the plain case every char is one cluster, so length is the count.
        if (isPlainRange(text, 0, text.length)) return text.length
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(text)
        var count = 0
        iterator.first()
        // Each break after the first one counts a single cluster, so empty text gives 0.
        while (iterator.next() != BreakIterator.DONE) count++
        return count
    }
}
