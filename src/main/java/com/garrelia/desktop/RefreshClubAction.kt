package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersClub
import kotlinx.coroutines.CoroutineScope

/** Refreshes the club held in [club] through [session] and writes the result, if any, back into it. */
internal class RefreshClubAction(
    private val session: ReadersSession,
    private val club: MutableState<ReadersClub>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null refresh returns early, leaving club holding its old value rather than clearing
        // it.
        val refreshed = session.refreshClub(readClub(club)) ?: return
        writeClub(club, refreshed)
    }
}
