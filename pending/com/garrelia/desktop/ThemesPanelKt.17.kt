package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.NoteColor
import com.garrelia.core.reader.ReadingTheme
import com.garrelia.core.reader.SpokenLook
import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange
import androidx.compose.material3.Text as TextLabel

/** One filter chip per entry; the chip of the current choice is shown selected. */
@Composable
private fun themeFilterChips(
  look: SpokenLook,
  controller: LibraryController,
  record: BookRecord,
  scope: FlowRowScope
) {
  NoteColor.entries.forEach { color ->
    val selected = look.color
    // Keyed on look because selectTheme copies it; a stale look would overwrite newer fields.
    val toggle =
      remember(controller, look, color.ordinal, record) {
        { selectTheme(controller, look, color, record) }
      }
    FilterChip(
      selected = selected == color,
      onClick = toggle,
      label = { themeChipLabel(color) }
    )
  }
}

private fun selectTheme(
  controller: LibraryController,
  look: SpokenLook,
  color: NoteColor,
  record: BookRecord
) {
  controller.updateSpokenLook(look.copy(color = color), record)
}

@Composable
private fun themeChipLabel(color: NoteColor) {
  TextLabel(Localizer.localize(color.displayName))
}

private inline fun readText(state: MutableState<String>): String = state.value

private inline fun writeText(
  state: MutableState<String>,
  next: String
) {
  state.value = next
}

@Composable
private fun confirmRenameButton(
  onRename: (String?) -> Unit,
  close: () -> Unit,
  draft: MutableState<String>
) {
  // The draft is read when the button is clicked, so the latest typed text is sent.
  val confirm = remember(onRename, close) { { submitRename(onRename, close, draft) } }
  TextButton(
    onClick = confirm,
    content = {
      TextLabel(Localizer.localize("Rename"))
    }
  )
}

/** Hands up the trimmed name, or null where it is blank, then closes the dialog. */
private fun submitRename(
  onRename: (String?) -> Unit,
  close: () -> Unit,
  draft: MutableState<String>
) {
  // Trimming first makes a name of only spaces count as blank too.
  val name = readText(draft).trim().ifEmpty { null }
  onRename(name)
  close()
}

@Composable
private fun cancelRenameButton(close: () -> Unit) {
  TextButton(onClick = close, content = { TextLabel(Localizer.localize("Cancel")) })
}

@Composable
private fun renameDialogContent(
  theme: ReadingTheme,
  draft: MutableState<String>
) {
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    val text =
      if (theme.isCustom()) {
        Localizer.localize("A name for this theme of your own. Left blank, it is %1\$@ again.", styleLabel(theme))
      } else {
        Localizer.localize(
          "A name for this theme. Left blank, it is %1\$@ again; Restore gives back its own colours too.",
          styleLabel(theme)
        )
      }
    TextLabel(text)
    val onValueChange = remember { { next: String -> writeText(draft, next) } }
    OutlinedTextField(
      value = readText(draft),
      onValueChange = onValueChange,
      modifier = Modifier.fillMaxWidth(),
      singleLine = true
    )
  }
}

/** Passes the chosen option to its callback. */
private fun <T> selectOption(
  onSelect: (T) -> Unit,
  option: T
) {
  onSelect(option)
}

/** Names the control a screen reader sees, where the option has a description. */
private fun <T> SemanticsPropertyReceiver.setContentDescriptionFrom(
  description: (T) -> String?,
  value: T
) {
  // With no description, the node keeps its default description.
  description(value)?.let { contentDescription = it }
}

private inline fun SemanticsPropertyReceiver.setDescription(value: String) {
  contentDescription = value
}

/** Reports an adjustment only where it moves the value, at a whole step at the finest. */
private fun snapSliderValue(
  range: ClosedFloatingPointRange<Double>,
  step: Double,
  current: Double,
  onChange: (Double) -> Unit,
  value: Float
) {
  // Rounds to the nearest whole step counted from the range start. With range 0..10, step 0.5 and
  // value 3.7, 3.7 / 0.5 = 7.4 rounds to 7, giving 3.5.
  val snapped = (range.start + Math.round((value - range.start) / step) * step)
  // A snapped value sits on the step grid, so a move that rounds back to the current value is not
  // reported; smaller changes are ignored.
  if (abs(snapped - current) > step / 4) {
    // Rounding can pass the end when the span is not a whole number of steps. With range 0..10 and
    // step 4, value 10 rounds to 12 and is held at 10.
    onChange(snapped.coerceIn(range.start, range.endInclusive))
  }
}
