package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.answerJoinRequest

/**
 * Approves the join request for club.id; DisableLoadLambda sends approve = false.
 */
internal fun EnableLoadLambda(session: ReadersSession, club: ReadersClub): suspend () -> Unit {
    suspend fun startWith() {
        session.client.answerJoinRequest(club.id, approve = true)
    }
    return ::startWith
}
