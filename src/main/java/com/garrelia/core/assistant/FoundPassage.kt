/*
 * Holds one scored hit in a chapter, with its text range; render rebuilds the text from the
 * private breaks and unsaid ranges.
 */
package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange

/**
 * A hit found inside one chapter.
 */
data class FoundPassage(
    val chapter: Int,
    val range: TextRange,
    val text: String,
    val score: Double,
    private val breaks: List<Int>,
    private val unsaid: List<TextRange>,
) {
    /**
     * Covers the whole text, offsets 0 to text.length, passing the given separator on to
     * insertBreaks.
     */
    fun render(separator: String = "\n"): String =
        ChapterDetector.insertBreaks(text, breaks, 0, text.length, unsaid, separator)
}
