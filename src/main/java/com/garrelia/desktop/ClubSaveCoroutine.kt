/*
 * Suspending task that asks the session to leave the given club when it runs.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub
import kotlinx.coroutines.CoroutineScope

internal class ClubSaveCoroutine(
    private val session: ReadersSession,
    private val club: ReadersClub,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        session.leaveClub(club)
    }
}
