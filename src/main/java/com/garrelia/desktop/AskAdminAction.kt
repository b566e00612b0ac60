/*
 * Sends a club admin request with the draft as its message, then shows a localized confirmation
 * and pops the current screen.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersClub
import kotlinx.coroutines.CoroutineScope

private class AskAdminAction(
    private val controller: ReadersController,
    private val club: ReadersClub,
    private val navigation: NavigationState,
    private val draft: MutableState<String>,
) {
    suspend fun CoroutineScope.run() {
        // If runSuspended yields null, the method returns here, so no message is set and the
        // screen stays open.
        controller.runSuspended {
            controller.client.requestAdmin(club.id, draft.value.trim().take(2000))
        } ?: return
        controller.statusMessage = (Localizer.localize("Asked the owner of \u201C%1\$@\u201D to make you an admin.", club.name))
        navigation.removeLastItem()
    }

}
