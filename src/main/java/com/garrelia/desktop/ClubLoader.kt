/*
 * Sends a club's new name and open flag through session.client.updateClub, returning its result.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub

suspend fun ClubLoader(
    session: ReadersSession,
    club: ReadersClub,
    name: String,
    open: Boolean,
) = session.client.updateClub(club.id, name, open)
