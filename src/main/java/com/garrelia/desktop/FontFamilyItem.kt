package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Renders one font family of [families] as a row of the fonts list.
 */
internal class FontFamilyItem(
    private val families: List<FontFamilyRepository.FamilyGroup>,
    private val controller: LibraryController,
    private val selectedFamily: String?,
    private val textState: MutableState<String>,
    private val flagState: MutableState<Boolean>,
    private val errorState: MutableState<Boolean>,
) {

    /** Render the family's row; [scope] supplies the lazy-list item scope. */
    @Composable
    fun renderItem(scope: LazyItemScope, i: Int) {
        // families[i] throws for an index outside the list, so i must come from this same list.
        val group = families[i]
        val name = group.name
        // Both actions are remembered per group, and the click also per controller, so
        // recompositions reuse them. Selection needs an exact name match, so a null selectedFamily
        // highlights no row.
        showFontButton(
            name = name,
            current = controller.bookmarkStore.getFontFamily(name),
            count = group.files.size,
            selected = selectedFamily == name,
            preview = remember(group) { SetStateTextAction(group, textState) },
            onClick = remember(controller, group) { SetStateFlagAction(group, controller, textState, flagState) })
    }
}
