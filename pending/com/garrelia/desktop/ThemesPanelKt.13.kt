package com.garrelia.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ReaderPanelCorner
import com.garrelia.core.reader.ReadingAppearance
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import androidx.compose.material3.Text as TextLabel

@Composable
internal fun themeLabel(corner: ReaderPanelCorner) {
    TextLabel(Localizer.localize(corner.displayName))
}

internal fun selectTheme(appState: AppState, corner: ReaderPanelCorner, state: MutableState<Boolean>) {
    // The menu closes before the profile changes, so the choice is applied once per click.
    setMenuOpen(state, false)
    BookSettingsUpdater.setProfile(appState, corner)
}

@Composable
internal fun themeCheckIcon(corner: ReaderPanelCorner, appState: AppState) {
    // At most one row shows a check: the corner equal to the current profile.
    if (corner == BookSettingsUpdater.profileOf(appState)) {
        // A null content description makes the check decorative, so accessibility services skip
        // it.
        Icon(Icons.Outlined.Check, null)
    }
}

internal fun resetReadingSettings(appState: AppState, record: BookRecord) {
    applyReadingSettings(appState, record, ::applyDefaultSettings)
}

/**
 * Reset starts from ReadingSettings.default and keeps only what withLooksFrom carries over from
 * the current settings.
 */
internal fun applyDefaultSettings(settings: ReadingSettings): ReadingSettings =
    ReadingSettings.default.withLooksFrom(settings)

internal fun updateBookSettings(appState: AppState, record: BookRecord) {
    BookSettingsUpdater.applySettingsToBook(appState, record)
}

internal fun clearFontSelection(state: MutableState<ReadingTheme?>) {
    setSelectedTheme(state, null)
}

internal fun applyFontToBook(theme: ReadingTheme, appState: AppState, record: BookRecord, value: String) {
    // The value is applied on top of the book's current settings rather than on the defaults.
    applyReadingSettings(appState, record) { settings -> applyFontSetting(theme, value, settings) }
}

internal fun applyFontSetting(theme: ReadingTheme, value: String, settings: ReadingSettings): ReadingSettings =
    settings.withTheme(theme, value)

internal fun collapseFontMenu(state: MutableState<Boolean>) {
    setEnabled(state, false)
}

@Composable
internal fun fontMenuButton(state: MutableState<Boolean>) {
    TextButton(onClick = { dismissFontMenu(state) }, content = ColorTokens.closeButtonContent)
}

internal fun dismissFontMenu(state: MutableState<Boolean>) {
    setEnabled(state, false)
}

internal fun closeOptionsMenu(state: MutableState<Boolean>) {
    setExpanded(state, false)
}

internal fun withFontFace(theme: ReadingTheme, settings: ReadingSettings): ReadingSettings =
    settings.withThemeDefault(theme)

internal fun readFontMenuState(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFontMenuState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readColorMenuState(state: MutableState<Boolean>): Boolean = state.value

internal fun writeColorMenuState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun decreaseFontSize(updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit) {
    updateSettings(::applyFontSizeDecrease)
}

/**
 * Each call lowers the size by 0.5, for example 12.0 becomes 11.5. No range limit is applied in
 * this function.
 */
internal fun applyFontSizeDecrease(settings: ReadingSettings): ReadingSettings =
    settings.copy(fontSize = settings.fontSize - 0.5)

internal fun increaseFontSize(updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit) {
    updateSettings(::applyFontSizeIncrease)
}

/**
 * Each call raises the size by 0.5, for example 12.0 becomes 12.5.
 */
internal fun applyFontSizeIncrease(settings: ReadingSettings): ReadingSettings =
    settings.copy(fontSize = settings.fontSize + 0.5)

internal fun openFontMenu(state: MutableState<Boolean>) {
    writeFontMenuState(state, true)
}

internal fun closeFontMenu(state: MutableState<Boolean>) {
    writeFontMenuState(state, false)
}

@Composable
internal fun ColumnScope.renderFontMenuItems(
    updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit,
    state: MutableState<Boolean>,
    current: PageTurnStyle,
) {
    // Lists only the styles resolveSideways(false) returns, not every PageTurnStyle entry, so the
    // current style may have no row and then no row shows a check.
    for (option in PageTurnStyle.resolveSideways(false)) {
        val onClick = { selectFontFamily(updateSettings, state, option) }
        DropdownMenuItem(
            text = { fontNameText(option) },
            onClick = onClick,
            leadingIcon = { fontItemIcon(option) },
            trailingIcon = { fontSelectedCheck(option, current) },
        )
    }
}

internal fun selectFontFamily(
    updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit,
    state: MutableState<Boolean>,
    style: PageTurnStyle,
) {
    // The menu closes before the settings update runs, so it is already closed even if
    // updateSettings throws.
    writeFontMenuState(state, false)
    updateSettings { settings -> applyFontFamily(style, settings) }
}

internal fun applyFontFamily(style: PageTurnStyle, settings: ReadingSettings): ReadingSettings =
    settings.copy(pageTurnStyle = style)

@Composable
internal fun fontNameText(style: PageTurnStyle) {
    TextLabel(Localizer.localize(style.displayName))
}

@Composable
internal fun fontItemIcon(style: PageTurnStyle) {
    Icon(transitionIcon(style), null)
}

@Composable
internal fun fontSelectedCheck(option: PageTurnStyle, selected: PageTurnStyle) {
    if (option == selected) {
        Icon(Icons.Outlined.Check, null)
    }
}

internal fun openColorMenu(state: MutableState<Boolean>) {
    writeColorMenuState(state, true)
}

internal fun closeColorMenu(state: MutableState<Boolean>) {
    writeColorMenuState(state, false)
}

@Composable
internal fun ColumnScope.renderColorMenuItems(
    updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit,
    state: MutableState<Boolean>,
    settings: ReadingSettings,
) {
    // Every appearance gets a row, in declaration order, and the check follows
    // settings.appearance.
    for (appearance in ReadingAppearance.entries) {
        val onClick = { selectColorMode(updateSettings, state, appearance) }
        DropdownMenuItem(
            text = { colorNameText(appearance) },
            onClick = onClick,
            trailingIcon = { colorSelectedCheck(appearance, settings) },
        )
    }
}

internal fun selectColorMode(
    updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit,
    state: MutableState<Boolean>,
    appearance: ReadingAppearance,
) {
    // Closes the menu before applying the appearance, in the same order as the page-turn menu.
    writeColorMenuState(state, false)
    updateSettings { settings -> applyColorMode(appearance, settings) }
}

internal fun applyColorMode(appearance: ReadingAppearance, settings: ReadingSettings): ReadingSettings =
    settings.copy(appearance = appearance)

@Composable
internal fun colorNameText(appearance: ReadingAppearance) {
    TextLabel(Localizer.localize(appearance.displayName))
}

@Composable
internal fun colorSelectedCheck(appearance: ReadingAppearance, settings: ReadingSettings) {
    if (appearance == settings.appearance) {
        Icon(Icons.Outlined.Check, null)
    }
}
