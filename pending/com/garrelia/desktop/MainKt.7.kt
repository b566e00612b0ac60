package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

// This file holds part of the MainKt class: the composables that lay out the main window,
// its title bar, and the scopes that provide app state, navigation and fullscreen values.
// Members this part uses but declares elsewhere:
//   @Composable fun appLooksDark(): Boolean
//   @Composable fun appRoot()
//   @Composable fun AppTheme(appState: AppState, darkTheme: Boolean? = null, content: @Composable () -> Unit)
//   @Composable fun dialogSection(player: AudioPlayer, playback: PlaybackController)
//   fun defaultState(): AppState
//   fun defaultNavigator(): NavigationState
val LocalAppState: ProvidableCompositionLocal<AppState> = compositionLocalOf { defaultState() }
/**
 * The default is built from defaultNavigator() only when a composable reads LocalActions without
 * an enclosing provider.
 */
val LocalActions: ProvidableCompositionLocal<NavigationState> = compositionLocalOf { defaultNavigator() }

/**
 * Content of the main window: the custom title bar (when shown) above the app content.
 */
@Composable
private fun renderMainLayout(
    customTitleBar: Boolean,
    titleBarModel: TitleBarModel,
    fullscreenController: FullscreenController,
    hookState: MutableState<Any?>,
    appState: AppState,
    windowActive: Boolean,
    windowState: WindowState,
    navigation: NavigationState,
) = Column(Modifier.fillMaxSize()) {
                // Fullscreen hides the custom title bar even when the model marks it visible.
                if (customTitleBar && titleBarModel.isVisible && !fullscreenController.fullscreen) {
                    // The title bar row is always laid out left to right.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        val dark = appLooksDark()
                        // Keyed on both the appearance and the current hook, so it reapplies when
                        // the theme flips or hookState is given a new value.
                        LaunchedEffect(dark, hookState.value) { hookState.setDarkAppearance(dark) }
                        val winTitle = WindowTitle.forBook(appState.currentItem?.book?.title)
                        // Read here so the bar recomposes and shows the right maximize state when
                        // the placement changes.
                        val winMaximized = windowState.placement == WindowPlacement.Maximized
                        val ghostIcon = AppIcons.titleBarIcon()
                        // Remembered once; the lambda reads the live window placement.
                        val winActions = remember { WindowActions(hookState) { windowState.placement == WindowPlacement.Maximized } }
                        WindowTitleBar(titleBarModel, winTitle, dark, windowActive, winMaximized, ghostIcon, winActions)
                    }
                }
                // The content takes the remaining height; with a custom title bar it is
                // also a window drag area.
                val contentMod = if (customTitleBar) Modifier.weight(1f).windowDragArea(titleBarModel) else Modifier.weight(1f)
                Box(contentMod, Alignment.TopStart) {
                    AppTheme(appState) {
            // Provided inside AppTheme, so everything under appRoot sees both the theme and these
            // values.
            CompositionLocalProvider(
                LocalAppState provides appState,
                LocalActions provides navigation,
                LocalFullScreen provides fullscreenController,
            ) {
            appRoot()
            // Notice banner anchored to the top center of the content.
            showNoticeBanner(appState.assistant, Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
            // Shortcuts panel, told whether a book is open.
            if (appState.isShortcutsOpen) {
                val reading = appState.currentItem != null
                // Closing only clears the flag; the next recomposition removes the dialog.
                ShortcutsDialog(reading) { appState.isShortcutsOpen = false }
            }
                    }
                            }
                        }
                }

private fun closePlayer(player: AudioPlayer, playback: PlaybackController) {
    player.stop()
    playback.setOpen(false)
}

@Composable
private fun renderWindowContent(
    appState: AppState,
    player: AudioPlayer,
    playback: PlaybackController,
    scope: FrameWindowScope,
) {
    AppTheme(appState) {
    // Only LocalAppState is provided here, so any LocalActions read under dialogSection gets a
    // fresh value from defaultNavigator() instead of the main window's navigation.
    CompositionLocalProvider(LocalAppState provides appState) {
    dialogSection(player, playback)
    }
    }
}
