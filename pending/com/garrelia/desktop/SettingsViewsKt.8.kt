/*
 * Private composables and handlers for a settings screen: a language dropdown with a check mark on
 * the current choice, thin wrappers that pass sync toggles, refresh and clear actions to
 * SyncController, and two dialog buttons. Boolean MutableState values act as open/closed flags for
 * the dropdown and dialogs, written through expand/collapse or writeBooleanState. Every menu item
 * and dialog button clears its flag when clicked.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.LocaleSettings
import com.garrelia.core.localization.Localizer.localize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text as TextLabel

@Composable
private fun footer(textValue: String) {
  TextLabel(textValue, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Reading state.value during composition makes the caller recompose when the flag changes.
 */
private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(
  state: MutableState<Boolean>,
  value: Boolean,
) {
  state.value = value
}

private inline fun MutableState<Boolean>.expand() {
  setExpanded(this, true)
}

private inline fun MutableState<Boolean>.collapse() {
  setExpanded(this, false)
}

@Composable
private fun languageLabel(
  selectedLanguage: String?,
  rowScope: RowScope,
) {
  // A null selection means no explicit language, so the localized "System Default" label is shown
  // instead of a language name.
  TextLabel(selectedLanguage?.let(LocaleSettings::languageName) ?: localize("System Default"))
}

@Composable
private fun languageDropdown(
  controller: LibraryController,
  expanded: MutableState<Boolean>,
  selectedLanguage: String?,
  columnScope: ColumnScope,
) {
  // This first item stands for the system default and submits null. Its check shows only when
  // selectedLanguage is null, so a non-null code missing from languages() leaves every item
  // unchecked.
  DropdownMenuItem(
    text = SettingsViewLambdas.instance.systemDefaultLabel,
    onClick = {
      expanded.collapse()
      controller.submitQuery(null)
    },
    leadingIcon = { languageDropdownCheckIcon(contentDescription = null, visible = selectedLanguage == null) },
  )
  // One item per code, in the order languages() returns them. Each click closes the menu before
  // passing the code on.
  LocaleSettings.languages().forEach { locale ->
    DropdownMenuItem(
      text = { languageOption(locale) },
      onClick = {
        expanded.collapse()
        controller.submitQuery(locale)
      },
      leadingIcon = { languageDropdownCheckIcon(contentDescription = null, visible = locale == selectedLanguage) },
    )
  }
}

@Composable
private fun languageOption(locale: String) {
  TextLabel(LocaleSettings.languageName(locale))
}

@Composable
private fun languageDropdownCheckIcon(
  contentDescription: String?,
  visible: Boolean = true,
) {
  // When visible is false nothing is drawn, which leaves the item's leading slot empty.
  if (visible) {
    Icon(Icons.Filled.Check, contentDescription = contentDescription)
  }
}

private fun onSelectDefaultLanguage(navigationState: NavigationState) {
  navigationState.openScreen(AppAction.Support)
}

private fun onPausedChange(
  controller: SyncController,
  paused: Boolean,
) {
  controller.setPaused(paused)
}

private fun onRefresh(
  coroutineScope: CoroutineScope,
  controller: SyncController,
) {
  // The refresh runs in the caller's scope, so the click handler returns at once and cancelling
  // that scope stops it.
  coroutineScope.launch { controller.refresh() }
}

private fun onDropboxChange(
  controller: SyncController,
  enabled: Boolean,
) {
  controller.enableSync(enabled)
}

private fun onGoogleDriveChange(
  controller: SyncController,
  enabled: Boolean,
) {
  controller.disableSync(enabled)
}

private fun onClearConfirmed(controller: SyncController) {
  controller.clearSyncedFiles()
}

private fun showDialog(signal: MutableState<Boolean>) {
  writeBooleanState(signal, true)
}

private fun dismissDialog(signal: MutableState<Boolean>) {
  writeBooleanState(signal, false)
}

@Composable
private fun addPlaceButton(
  coroutineScope: CoroutineScope,
  controller: SyncController,
  applied: MutableState<Boolean>,
) {
  TextButton(
    onClick = {
      writeBooleanState(applied, false)
      coroutineScope.launch {
        controller.forgetPlaces()
      }
    },
    content = SettingsViewLambdas.instance.forgetLabel,
  )
}

@Composable
private fun clearButton(applied: MutableState<Boolean>) {
  // Only the flag is cleared; no controller method is called.
  TextButton(
    onClick = { writeBooleanState(applied, false) },
    content = SettingsViewLambdas.instance.cancelDialogLabel,
  )
}
