package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub

internal fun FetchClubLambda(
    session: ReadersSession,
    club: ReadersClub,
    name: String,
    flag1: Boolean,
    flag2: Boolean,
): suspend () -> ReadersClub? {
    // Returns updateClub's result unchanged, so a null reaches the caller as is.
    suspend fun startWith(): ReadersClub? = session.client.updateClub(
        club.id,
        name,
        flag1,
        flag2,
    )
    return ::startWith
}
