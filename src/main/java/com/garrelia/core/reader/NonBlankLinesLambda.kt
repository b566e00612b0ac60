/*
 * Turns one chapter into its sentence pieces, split at the chapter's break offsets.
 */
package com.garrelia.core.reader

import kotlinx.coroutines.CoroutineScope

class NonBlankLinesLambda(
    private val chapter: ChapterText,
    private val language: String?,

) {
    suspend fun invokeWith(scope: CoroutineScope): List<ParallelText.Piece> {
        // Whitespace-only pieces are filtered out after splitting.
        return ParallelText.splitSentences(chapter.text, language, chapter.breaks).filter { it.text.isNotBlank() }
    }
}
