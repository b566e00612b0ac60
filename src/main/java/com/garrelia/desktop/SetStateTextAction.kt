/*
 * No-argument callback that passes the family group's name to updateSearchQuery along with the
 * text state.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState

internal class SetStateTextAction(
    private val entry: FontFamilyRepository.FamilyGroup,
    private val text: MutableState<String>,
) : () -> Unit {
    fun updateState() {
        updateSearchQuery(text, entry.name)
    }

    override fun invoke() {
        updateState()
    }
}
