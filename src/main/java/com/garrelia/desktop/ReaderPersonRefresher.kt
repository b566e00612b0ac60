/*
 * Removes a friend from the app's navigation state, then drops the last item of the given
 * navigation.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

class ReaderPersonRefresher(
    private val appState: AppState,
    private val person: ReadersPerson,
    private val navigation: NavigationState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The friend is removed through appState's navigationState, not through the navigation
        // field.
        appState.navigationState.removeFriend(person)
        navigation.removeLastItem()
    }
}
