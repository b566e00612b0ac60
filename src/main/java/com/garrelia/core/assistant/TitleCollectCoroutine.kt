package com.garrelia.core.assistant

/** Collects the distinct, non-blank readings of every index of the source into a title index. */
internal class TitleCollectCoroutine(private val source: ReadingSource) {
    suspend fun runSuspend(): ChapterDetector.TitleIndex {
        val phrases = ArrayList<String>()
        for (i in 0 until source.length) {
            // Null and blank readings are skipped.
            source.reading(i)?.takeIf { it.isNotBlank() }?.let { phrases += it }
        }
        // distinct keeps first occurrences, so titles stay in index order.
        return ChapterDetector.TitleIndex(phrases.distinct())
    }
}
