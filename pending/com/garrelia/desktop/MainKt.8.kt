package com.garrelia.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.store.BrowseSection
import com.garrelia.core.support.LockedFeature
import androidx.compose.material3.Text

@Composable
private fun dialogSection(playerState: PlayerState, controller: AudioController) {
    // Keyed on controller, so the same callback instance is reused across recompositions until the
    // controller changes.
    val dismiss: () -> Unit = remember(controller) { { dismissDialogs(controller) } }
    pictureInPictureContent(playerState, controller, dismiss)
}

private fun dismissDialogs(controller: AudioController) {
    // Dismissing unpauses the controller and then marks it as loading.
    controller.setPaused(isPaused = false)
    controller.setLoading(isLoading = true)
}

/**
 * Runs ReaderEffectDisposer with the captured state and host when the effect leaves composition or
 * its keys change.
 */
private fun DisposableEffectScope.registerWindowEffect(
    state: MutableState<NativeTitleBar?>,
    host: ShortcutHost,
): DisposableEffectResult = onDispose { com.garrelia.desktop.ReaderEffectDisposer(state, host) }

@Composable
private fun appTheme(
    dark: Boolean,
    seed: Color,
    typography: Typography,
    content: @Composable () -> Unit,
) {
    // Only the dark scheme uses seed; the light scheme always takes a fixed ARGB constant as
    // primary and ignores seed.
    val scheme: ColorScheme =
        if (dark) {
            darkColorScheme(primary = seed, onPrimary = Color.White)
        } else {
            lightColorScheme(primary = Color(0xFF007AFF))
        }

    MaterialTheme(colorScheme = scheme, typography = typography) {
        // This read sits inside MaterialTheme, so the background comes from the scheme built
        // above, and the surface fills the window.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            content()
        }
    }
}

/**
 * Always null, so callers must supply their own fallback density.
 */
private fun defaultDensity(): Density? = null

@Composable
private fun readerUnzoomedContent(content: @Composable () -> Unit) {
    content()
}

private fun clearMessage(state: AppState) {
    state.setErrorText(null)
    state.setErrorDetail(null)
}

@Composable
private fun dismissButton(state: AppState) {
    val onClick: () -> Unit = remember(state) { { resetDialogFields(state) } }
    TextButton(onClick = onClick) { AlertStrings.Labels.dismissLabel() }
}

private fun resetDialogFields(state: AppState) {
    state.setErrorText(null)
    state.setErrorDetail(null)
}

@Composable
private fun dialogTitle(state: AppState) {
    // When connectionState is null, the title falls back to the localized app name.
    val title = state.connectionState ?: Localizer.localize("Calibre Reader")
    Text(text = title)
}

@Composable
private fun dialogText(text: String) {
    Text(text = text)
}

private fun clearError(state: AppState) {
    state.setLockedFeature(null)
}

@Composable
private fun confirmButton(
    state: AppState,
    dispatcher: ActionDispatcher,
) {
    // Keyed on both arguments, so a new state or dispatcher rebuilds the callback.
    val onClick: () -> Unit = remember(state, dispatcher) { { confirmDismiss(state, dispatcher) } }
    TextButton(onClick = onClick) { AlertStrings.Labels.confirmLabel() }
}

private fun confirmDismiss(
    state: AppState,
    dispatcher: ActionDispatcher,
) {
    // The locked feature is cleared before navigating, so the alert is dismissed as well as the
    // Support screen being opened.
    state.setLockedFeature(null)
    dispatcher.openScreen(AppAction.Support)
}

@Composable
private fun cancelButton(state: AppState) {
    // Cancel only clears the locked feature and does not navigate.
    val onClick: () -> Unit = remember(state) { { cancelDismiss(state) } }
    TextButton(onClick = onClick) { AlertStrings.Labels.cancelLabel() }
}

private fun cancelDismiss(state: AppState) {
    state.setLockedFeature(null)
}

@Composable
private fun errorDialog(feature: LockedFeature) {
    Text(text = feature.alert())
}

@Composable
private fun rootScreen(bookSession: BookSession) {
    ParallelReader(bookSession = bookSession)
}

private fun dispatchRefresh(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Home)
}

private fun dispatchSync(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.AllBooks)
}

private fun dispatchSearch(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.ReadLists2)
}

private fun dispatchMediaSelect(
    dispatcher: ActionDispatcher,
    kind: MediaKind2,
) {
    dispatcher.openScreen(AppAction.Media(kind))
}

private fun dispatchSettings(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Playlists)
}

private fun dispatchBack(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Vocabulary2)
}

private fun dispatchNext(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Shelves)
}

private fun dispatchPrevious(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Search)
}

private fun dispatchHome(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.AdvancedSearch)
}

private fun dispatchClose(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.FullTextSearch)
}

private fun dispatchBrowseOpen(
    dispatcher: ActionDispatcher,
    event: BrowseEvent,
) {
    // Unchecked cast: any BrowseEvent other than AccountSource throws ClassCastException here.
    dispatcher.openScreen(AppAction.Library2((event as com.garrelia.desktop.BrowseEvent.AccountSource).account.id))
}

private fun dispatchBrowseRemove(
    dispatcher: ActionDispatcher,
    event: BrowseEvent,
) {
    // Unchecked cast: any BrowseEvent other than StorageSource throws ClassCastException here.
    dispatcher.openScreen(AppAction.Library2((event as com.garrelia.desktop.BrowseEvent.StorageSource).library.id))
}

private fun dispatchReload(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.ShowLibraryList)
}

private fun dispatchBrowseSelect(
    dispatcher: ActionDispatcher,
    event: BrowseEvent,
) {
    // Unchecked cast: any BrowseEvent other than DeviceSource throws ClassCastException; the
    // library's location is sent, not its id.
    dispatcher.openScreen(AppAction.ShowLibrary((event as com.garrelia.desktop.BrowseEvent.DeviceSource).library.location))
}

private fun dispatchSort(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Downloaded)
}

private fun dispatchFilter(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.ImportedFiles)
}

private fun dispatchClear(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.WantToRead)
}

private fun dispatchSave(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Duplicates)
}

private fun dispatchStoreFilter(
    dispatcher: ActionDispatcher,
    key: String,
    section: BrowseSection,
) {
    dispatcher.openScreen(AppAction.LibrarySection(key, section))
}

private fun dispatchEntry(
    dispatcher: ActionDispatcher,
    entry: BrowseEntry,
) {
    dispatcher.openScreen(AppAction.Browse(entry))
}

private fun dispatchExport(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Friends)
}

private fun dispatchImport(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Fonts)
}

private fun dispatchLogin(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Settings)
}

private fun dispatchLogout(dispatcher: ActionDispatcher) {
    dispatcher.openScreen(AppAction.Support)
}

private fun AppState.stopService() {
    emptyMapState.stop()
}
