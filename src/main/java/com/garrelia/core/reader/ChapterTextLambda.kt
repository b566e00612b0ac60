package com.garrelia.core.reader

import kotlinx.coroutines.CoroutineScope

class ChapterTextLambda(
    private val chapter: ChapterText,
    private val language: String,
) {
    /**
     * Builds the sentence list from the chapter's text and break offsets, passing `language` through
     * unchanged.
     */
    suspend fun invokeWith(scope: CoroutineScope): ParallelText.SentenceList {
        return ParallelText.SentenceList(chapter.text, language, chapter.breaks)
    }
}
