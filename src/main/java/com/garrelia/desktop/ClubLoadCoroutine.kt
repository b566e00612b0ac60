/*
 * Loads a club by the id in a club recipient into a Compose state, falling back to the recipient's
 * own club when the fetch returns null.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.MessageRecipient
import com.garrelia.core.readers.ReadersClub
import kotlinx.coroutines.CoroutineScope

private class ClubLoadCoroutine(
    private val session: ReadersSession,
    private val recipient: MessageRecipient,
    private val state: MutableState<ReadersClub?>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // The cast throws a ClassCastException for any recipient that is not a club recipient.
        val fetched = session.fetchClub((recipient as MessageRecipient.ClubRecipient).club.id)
        setClubDetail(state, fetched ?: recipient.club)
    }
}
