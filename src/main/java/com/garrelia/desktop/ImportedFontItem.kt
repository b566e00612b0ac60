package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Renders one imported font family of [families] as a row of the fonts list.
 */
internal class ImportedFontItem(
    private val families: List<FontInstaller.Family>,
    private val controller: LibraryController,
    private val selectedFamily: String?,
    private val textState: MutableState<String>,
    private val flagState: MutableState<Boolean>,
) {

    /** Render the family's row; [scope] supplies the lazy-list item scope. */
    @Composable
    fun renderItem(scope: LazyItemScope, i: Int) {
        // families[i] throws for an index outside the list, so the lazy list must index this same
        // list.
        val family = families[i]
        val name = family.name
        // This row passes no preview action. The click action is remembered per controller and
        // family, so recompositions reuse it.
        showFontButton(
            name = name,
            current = controller.bookmarkStore.getFontFamily(name),
            count = family.files.size,
            selected = selectedFamily == name,
            onClick = remember(controller, family) { UpdateTextAction(family, controller, textState, flagState) })
    }
}
