package com.garrelia.core.notes

/**
 * start is the offset of text within the full text it was cut from.
 */
data class PassageContext(val text: String, val start: Int) {
    companion object {
        /** Grab the passage around `[start, end)` for note relocation. The window reaches
         *  [padding] plus the quote length beyond each end. */
        fun extract(fullText: String, start: Int, end: Int, padding: Int = 500): PassageContext {
            val qlen = end - start
            // start=1000, end=1010, padding=500 gives window 490..1520, clamped to the text;
            // winEnd is never below winStart.
            val winStart = (start - padding - qlen).coerceIn(0, fullText.length)
            val winEnd = (end + padding + qlen).coerceIn(winStart, fullText.length)
            return PassageContext(fullText.substring(winStart, winEnd), winStart)
        }
    }
}
