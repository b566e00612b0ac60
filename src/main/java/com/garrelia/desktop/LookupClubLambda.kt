/*
 * Builds a deferred suspend action that deletes the given club by its id through the admin API.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ClubAdminApi

internal fun LookupClubLambda(session: ReadersSession, club: ReadersClub): suspend () -> Unit {
    suspend fun startWith() {
        ClubAdminApi.deleteClub(session.client, club.id)
    }
    return ::startWith
}
