/*
 * Removes the club from the session, then calls onSuccess followed by onComplete.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub

suspend fun ClubRefresh(
    session: ReadersSession,
    club: ReadersClub,
    onSuccess: () -> Unit,
    onComplete: () -> Unit,
) {
    session.removeClub(club)
    onSuccess()
    onComplete()
}
