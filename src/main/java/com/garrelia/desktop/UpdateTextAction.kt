/*
 * Search callback for an installed font family: invoke runs applySearch with the app state, the
 * text and flag states, and the family's name.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState

internal class UpdateTextAction(
    private val entry: FontInstaller.Family,
    private val appState: AppState,
    private val text: MutableState<String>,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    fun applyStateUpdate() {
        applySearch(appState, text, flag, entry.name)
    }

    override fun invoke() {
        applyStateUpdate()
    }
}
