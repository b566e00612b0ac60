package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.deleteClub

/**
 * Only builds the call; deleteClub runs when the returned function is invoked.
 */
internal fun LookupClubLambda(session: ReadersSession, club: ReadersClub): suspend () -> Unit {
    suspend fun startWith() {
        session.client.deleteClub(club.id)
    }
    return ::startWith
}
