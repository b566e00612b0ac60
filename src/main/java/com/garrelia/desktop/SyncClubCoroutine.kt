/*
 * Removes a club through the repository, ignoring the result and updating no state.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub

private suspend fun ReadersRepository.removeClubWithoutUpdate(club: ReadersClub) {
    removeClub(club)
}
