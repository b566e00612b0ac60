/*
 * Ranks the passages of the chapters read so far against the given text through SnippetRanker.
 */
package com.garrelia.core.assistant

internal class SummaryCoroutine(private val text: String, private val chapters: List<ChapterSoFar>, private val source: ReadingSource) {
    /**
     * Only the first two characters of the source text are passed, and null is passed when the
     * source has no text.
     */
    suspend fun runSuspend(): List<FoundPassage> =
        SnippetRanker.rank(text, chapters, 1800, source.text?.take(2))
}
