/*
 * Flattens chapters into one follower-sentence list, in ascending chapter index, with blank pieces
 * dropped.
 */
package com.garrelia.core.reader

import kotlinx.coroutines.CoroutineScope

class SortedChapterHitsLambda(
    private val chapters: Map<Int, ChapterText>,
    private val language: String?,

) {
    suspend fun invokeWith(scope: CoroutineScope): List<ParallelText.FollowerSentence> {
        val followers = mutableListOf<ParallelText.FollowerSentence>()
        // Sorting the keys makes the order independent of the map; keys {3, 1} put chapter 1
        // first.
        for (chapter in chapters.keys.sorted()) {
            val source = chapters.getValue(chapter)
            val pieces = ParallelText.splitSentences(source.text, language, source.breaks).filter { it.text.isNotBlank() }
            for (piece in pieces) {
                // Each entry stores the chapter index, the piece offset, the text length and the
                // text itself.
                followers.add(ParallelText.FollowerSentence(chapter, piece.offset, piece.text.length, piece.text))
            }
        }
        return followers
    }
}
