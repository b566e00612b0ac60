/*
 * Runs the deletion action through the session. Only on a non-null result does it refresh the
 * session's clubs and then call onDone.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub
import kotlinx.coroutines.CoroutineScope

internal class LookupClubScope(
    private val session: ReadersSession,
    private val onDone: () -> Unit,
    private val club: ReadersClub,
) {
    suspend fun startWith(coroutineScope: CoroutineScope) {
        session.runSuspended(LookupClubLambda(this.session, this.club))
            ?: return
        session.refreshClubs()
        onDone()
    }
}
