/*
 * Builds the emoji popup's grid pieces: a renderer for lists of plain emoji strings, a group
 * heading, and the cell that GridEmojiRenderer, GridEmojiGroupRenderer and GridEmojiSearchRenderer
 * all end in. A cell shows one emoji and tints it when selected. A click records the emoji as
 * recent in the controller's preferences, reports it, then closes the popup.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.readers.EmojiEntry
import androidx.compose.material3.Text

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
    // Items here are bare strings, so no entry is passed and the cell describes itself by the
    // emoji.
    val emoji = items[index] as String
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

/** A heading over a group of the emoji popup's grid. */
@Composable
internal fun showHeading(text: String) {
  Text(text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
}

/**
 * One emoji of the emoji popup's grid, on a tinted ground when it is among [selection]. A click
 * puts it first among the recent emoji, hands it to [onSelect] and closes the popup.
 */
@Composable
internal fun showEmojiCell(
    selection: Set<String>,
    colors: ColorScheme,
    controller: LibraryController,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
    expandedState: MutableState<Boolean>,
    emoji: String,
    entry: EmojiEntry?,
) {
  Box(
      Modifier.size(40.dp)
          .background(if (emoji in selection) colors.primaryContainer else Color.Transparent, RoundedCornerShape(8.dp))
          .clickable(enabled = enabled) {
            // Moves the emoji to the front of the recent list: with recent [a, b, c], clicking b
            // gives [b] + [a, c] = [b, a, c]. The minus removes only the first equal element, and
            // take keeps at most 24, dropping the oldest from the end.
            controller.updatePreferences { it.copy(recentEmoji = (listOf(emoji) + (it.recentEmoji - emoji)).take(RECENT_EMOJI)) }
            onSelect(emoji)
            // The expanded flag is cleared and onDismiss called only after onSelect has received
            // the emoji.
            expandedState.value = false
            onDismiss()
          }
          .semantics { contentDescription = entry?.name ?: emoji },
      contentAlignment = Alignment.Center,
  ) {
    Text(emoji, fontSize = 22.sp)
  }
}

/** How many emoji the popup keeps as recently used. */
private const val RECENT_EMOJI = 24
