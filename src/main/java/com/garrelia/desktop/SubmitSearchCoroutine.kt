/*
 * Sends a friend request for the entered text, then clears it.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState

private suspend fun ReadersRepository.submitSearch(state: MutableState<String>) {
    requestFriend(state.value)
    // Cleared after requestFriend, which has already read the text.
    state.value = ""
}
