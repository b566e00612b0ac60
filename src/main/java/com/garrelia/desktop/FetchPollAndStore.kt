package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.PollApi
import com.garrelia.core.readers.ReadersPoll
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [PollApi.closePoll] for [clubId]/[pollId] through [session] and, when a poll comes
 * back, stores it into [state]. Nothing is stored if the result is null.
 */
internal class FetchPollAndStore(
    private val session: ReadersSession,
    private val clubId: Int,
    private val pollId: Int,
    private val state: MutableState<ReadersPoll?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null result from runSuspended leaves state holding the previous poll; only a returned
        // poll replaces it.
        session.runSuspended { PollApi.closePoll(session.client, pollId, clubId) }?.let { state.setPollState(it) }
    }
}
