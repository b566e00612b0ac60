/*
 * Refetches a club by id and stores it in Compose state.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersClub

private suspend fun ReadersRepository.reloadClub(club: ReadersClub, state: MutableState<ReadersClub?>) {
    // A null fetch result leaves the current value in place.
    fetchClub(club.id)?.let { fresh ->
        state.value = fresh
    }
}
