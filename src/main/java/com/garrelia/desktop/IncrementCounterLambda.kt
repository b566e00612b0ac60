package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

/** Bumps the session's sync-interval counter. */
private class IncrementCounterLambda(
    private val session: ReadersSession,
) {
    suspend fun runInScope(scope: CoroutineScope) {
        // scope is unused; each call adds exactly one to syncRevision.
        session.syncRevision = session.syncRevision + 1
    }
}
