/*
 * Holds sentence lists, a hint chapter and a language, and hands them unchanged to
 * ParallelText.findChapter, returning its nullable chapter index.
 */
package com.garrelia.core.reader

import kotlinx.coroutines.CoroutineScope

class MatchIndexLambda(
    private val leaders: List<ParallelText.LeaderSentence>,
    private val followers: List<ParallelText.FollowerSentence>,
    private val hintChapter: Int,
    private val language: String,
) {
    suspend fun invokeWith(scope: CoroutineScope): Int? {
        return ParallelText.findChapter(leaders, followers, hintChapter, language)
    }
}
