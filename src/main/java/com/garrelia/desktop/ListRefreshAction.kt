/*
 * Suspend action that deletes a shelf, then navigates back one step or home.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ListRefreshAction(
    private val library: LibraryController,
    private val id: Int,
    private val name: String,
    private val actions: ActionDispatcher,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            library.deleteShelf(id, name)
            // Pops the last stacked item when any exist, otherwise opens Home; a failed delete
            // skips navigation and only sets the error.
            if (actions.items.isNotEmpty()) {
                actions.removeLastItem()
            } else {
                actions.openScreen(AppAction.Home)
            }
        } catch (e: Exception) {
            error.value = errorMessage(e)
        }
    }
}
