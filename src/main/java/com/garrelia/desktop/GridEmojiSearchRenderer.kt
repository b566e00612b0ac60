/*
 * Draws one search-result cell of a lazy grid. The item at the index must be an EmojiEntry, and
 * its emoji and entry go, with the stored selection, colors, controller and callbacks, to
 * showEmojiCell.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.EmojiEntry

class GridEmojiSearchRenderer(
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
    // An item of any other type makes this cast throw, and an index past the list's end throws
    // first.
    val entry = items[index] as EmojiEntry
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
