package com.garrelia.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class GridEmojiRenderer(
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
    // Items here are bare emoji strings; a non-String or null element makes this cast throw.
    val emoji = items[index] as String
    // A bare string has no EmojiEntry, so entry is passed as null.
    showEmojiCell(
        selection = selection,
        colors = colors,
        controller = controller,
        enabled = enabled,
        onDismiss = onDismiss,
        onSelect = onSelect,
        expandedState = expandedState,
        emoji = emoji,
        entry = null)
  }
}
