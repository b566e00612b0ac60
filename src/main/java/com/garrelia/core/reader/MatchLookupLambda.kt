package com.garrelia.core.reader

import kotlinx.coroutines.CoroutineScope

class MatchLookupLambda(
    private val leaders: List<ParallelText.LeaderSentence>,
    private val followers: List<ParallelText.FollowerSentence>,
    private val language: String,
) {
    /**
     * Delegates to ParallelText.align, pairing leader sentences with follower sentences and
     * passing `language` through.
     */
    suspend fun invokeWith(scope: CoroutineScope): ParallelText.Alignment {

        return ParallelText.align(leaders, followers, language)
    }
}
