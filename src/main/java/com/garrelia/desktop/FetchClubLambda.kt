/*
 * Builds a deferred suspend action that passes the club's id with the new name, open and standing
 * values to updateClub and returns its nullable club.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub

internal fun FetchClubLambda(
    session: ReadersSession,
    club: ReadersClub,
    name: String,
    open: Boolean,
    standing: Boolean,
): suspend () -> ReadersClub? {
    suspend fun startWith(): ReadersClub? = session.client.updateClub(
        club.id,
        name,
        open,
        standing,
    )
    return ::startWith
}
