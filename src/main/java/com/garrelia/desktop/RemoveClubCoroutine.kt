/*
 * Removes a club through the repository, then filters it out of a Compose list state.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersClub

private suspend fun ReadersRepository.removeClubAndUpdateList(club: ReadersClub, state: MutableState<List<ReadersClub>?>) {
    removeClub(club)?.let {
        // Matches on the returned club's id, and a null list stays null.
        state.value = state.value?.filter { c -> c.id != it.id }
    }
}
