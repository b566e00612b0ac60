/*
 * Refreshes a club through the session, then pops the last navigation item once the refresh
 * returns.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub
import kotlinx.coroutines.CoroutineScope

class ClubRefreshLambda(private val session: ReadersSession, private val club: ReadersClub, private val nav: NavigationState) {
    suspend fun runSuspend(scope: CoroutineScope) {
        session.refreshClub(club)
        nav.removeLastItem()
    }
}
