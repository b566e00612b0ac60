/*
 * Builds a deferred suspend action that, when invoked, answers the club's join request with
 * approve set to false.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ClubAdminApi

internal fun DisableLoadLambda(session: ReadersSession, club: ReadersClub): suspend () -> Unit {
    suspend fun startWith() {
        ClubAdminApi.answerJoinRequest(session.client, club.id, approve = false)
    }
    return ::startWith
}
