package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.displayName
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReaderPanelCorner
import com.garrelia.core.reader.ReadingSettings
import androidx.compose.material3.Text as TextLabel

/**
 * Each setter here changes one field through copy and passes the result to applyReadingSettings,
 * so all other reading settings stay as they were.
 */
private fun setFontSize(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withFontSize(value) }
}

// Setting the font size explicitly drops the font size preset.
private fun ReadingSettings.withFontSize(value: Double): ReadingSettings =
    copy(fontSize = value, fontSizePreset = null)

private fun setLineSpacing(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withLineSpacing(value) }
}

private fun ReadingSettings.withLineSpacing(value: Double): ReadingSettings =
    copy(lineSpacing = value)

/**
 * Values between -0.05 and 0 are clamped to 0.0 rather than cleared, so a slider resting just
 * below zero still sets an explicit margin. For example, -0.03 stores 0.0, while -0.1 stores null.
 */
private fun setMargin(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withMargin(value) }
}

// A value below -0.05 clears the margin override.
private fun ReadingSettings.withMargin(value: Double): ReadingSettings =
    copy(margin = if (value < -0.05) null else maxOf(0.0, value))

private fun setLetterSpacing(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withLetterSpacing(value) }
}

private fun ReadingSettings.withLetterSpacing(value: Double): ReadingSettings =
    copy(letterSpacing = value)

private fun setWordSpacing(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withWordSpacing(value) }
}

private fun ReadingSettings.withWordSpacing(value: Double): ReadingSettings =
    copy(wordSpacing = value)

private fun setColumnGap(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withColumnGap(value) }
}

private fun ReadingSettings.withColumnGap(value: Double): ReadingSettings =
    copy(columnGap = value)

private fun setParagraphGap(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withParagraphGap(value) }
}

private fun ReadingSettings.withParagraphGap(value: Double): ReadingSettings =
    copy(paragraphGap = value)

private fun setPageMargin(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withPageMargin(value) }
}

private fun ReadingSettings.withPageMargin(value: Double): ReadingSettings =
    copy(pageMargin = value)

private fun setBrightness(
    state: AppState,
    record: BookRecord,
    value: Double,
) {
    applyReadingSettings(state, record) { it.withBrightness(value) }
}

private fun ReadingSettings.withBrightness(value: Double): ReadingSettings =
    copy(brightness = value)

private fun setJustified(
    state: AppState,
    record: BookRecord,
    value: Boolean,
) {
    applyReadingSettings(state, record) { it.withJustified(value) }
}

private fun ReadingSettings.withJustified(value: Boolean): ReadingSettings = copy(justified = value)

private fun setHyphenated(
    state: AppState,
    record: BookRecord,
    value: Boolean,
) {
    applyReadingSettings(state, record) { it.withHyphenated(value) }
}

private fun ReadingSettings.withHyphenated(value: Boolean): ReadingSettings = copy(hyphenated = value)

private fun setItalic(
    state: AppState,
    record: BookRecord,
    value: Boolean,
) {
    applyReadingSettings(state, record) { it.withItalic(value) }
}

private fun ReadingSettings.withItalic(value: Boolean): ReadingSettings = copy(italic = value)

/**
 * Takes a non-null Boolean, so this path can set the flag but never return it to null.
 */
private fun updateNullableFlag(
    state: MutableState<Boolean?>,
    value: Boolean,
) {
    setNullableFlag(state, value)
}

/**
 * Only ever sets the flag to true; nothing here clears it.
 */
private fun activateFlag(state: androidx.compose.runtime.MutableState<Boolean>) {
    setEnabled(state, true)
}

private fun activateShownFlag(state: MutableState<Boolean>) {
    setShown(state, true)
}

@Composable
private fun showThemeSection(
    record: BookRecord,
    fonts: List<String>,
    selectedFont: String?,
) {
    readerFontMenu(record, fonts, selectedFont)
}

@Composable
private fun showThemeMenu(state: AppState) {
    // Remembered so the open state survives recomposition. It starts closed again whenever the
    // menu leaves composition.
    val expanded = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { openMenu(expanded) }) {
            showMenuIcon(state)
        }
        // Outside clicks and other dismiss requests close the menu through the same flag that the
        // button opens.
        DropdownMenu(expanded = isMenuOpen(expanded), onDismissRequest = { closeMenu(expanded) }) {
            showMenuItems(state, expanded)
        }
    }
}

/**
 * Reading state.value during composition makes the dropdown recompose when the flag changes.
 */
private fun isMenuOpen(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun setExpanded(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

@Composable
private fun RowScope.showMenuIcon(state: AppState) {
    TextLabel(displayName(currentProfile(state).theme))
    // The description is null because the text label beside the icon already names the current
    // theme.
    Icon(Icons.Outlined.UnfoldMore, contentDescription = null, modifier = Modifier.size(16.dp))
}

private fun openMenu(state: androidx.compose.runtime.MutableState<Boolean>) {
    setExpanded(state, true)
}

private fun closeMenu(state: androidx.compose.runtime.MutableState<Boolean>) {
    setExpanded(state, false)
}

@Composable
private fun ColumnScope.showMenuItems(
    state: AppState,
    expanded: androidx.compose.runtime.MutableState<Boolean>,
) {
    // One item per ReaderPanelCorner entry, in declaration order. The expanded flag is passed
    // along with each choice.
    ReaderPanelCorner.entries.forEach { option ->
        DropdownMenuItem(
            text = { themeLabel(option) },
            onClick = { selectTheme(state, option, expanded) },
            trailingIcon = { themeCheckIcon(option, state) },
        )
    }
}
