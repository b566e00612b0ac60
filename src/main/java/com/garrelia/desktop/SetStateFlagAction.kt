/*
 * Packages a search for one family group as a no-argument callback; invoking it calls applySearch
 * with the app state, the text and flag states, and the group's name.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState

internal class SetStateFlagAction(
    private val entry: FontFamilyRepository.FamilyGroup,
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
