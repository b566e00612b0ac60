/*
 * Draws one cell of a lazy grid from a list of EmojiEntry items. It passes the stored selection,
 * colors, controller and callbacks straight to showEmojiCell, with the entry's emoji and the entry
 * itself.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.EmojiEntry

class GridEmojiGroupRenderer(
    private val items: List<Any?>,
    private val selection: Set<String>,
    private val colors: ColorScheme,
    private val controller: LibraryController,
    private val enabled: Boolean,
    private val onDismiss: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val expandedState: MutableState<Boolean>,
) {
  @Composable
  fun renderItem(scope: LazyGridItemScope, index: Int) {
    // Every index rendered must hold an EmojiEntry, or this cast throws. An index past the list's
    // end throws before the cast is reached.
    val entry = items[index] as EmojiEntry
    // Passing the entry lets the cell use its name as the accessibility description.
    showEmojiCell(
        selection = selection,
        colors = colors,
        controller = controller,
        enabled = enabled,
        onDismiss = onDismiss,
        onSelect = onSelect,
        expandedState = expandedState,
        emoji = entry.emoji,
        entry = entry)
  }
}
