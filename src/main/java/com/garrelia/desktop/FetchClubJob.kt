/*
 * Fetches the club again by its id and writes the result into the state; any failure leaves the
 * state unchanged.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub
import kotlinx.coroutines.CoroutineScope

class FetchClubJob(
    private val session: ReadersSession,
    private val club: ReadersClub,
    private val state: androidx.compose.runtime.MutableState<ReadersClub?>,
) {
    suspend fun runWith(scope: CoroutineScope) {
        runCatching { session.client.getClub(club.id) }.getOrNull()?.let { setClubDetail(state, it) }
    }
}
