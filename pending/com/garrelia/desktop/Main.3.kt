package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.garrelia.core.locale.TextDirection
import java.awt.Frame
import javax.swing.SwingUtilities

private fun menuItems(appState: AppState, keyFilter: KeyFilter) = run {
    val hasReader = appState.currentReader() != null
    // The two-pane flag only applies while a reader is open.
    val twoPanes = hasReader && (appState.splitView()?.panes()?.size ?: 0) == 2
    MenuActions.items(hasReader, twoPanes, keyFilter.bindings())
}

private fun onMenuAction(
    appState: AppState,
    navigation: NavigationState,
    keyFilter: KeyFilter,
    action: MenuActions.Action,
) {
    MenuActions.perform(appState, navigation, keyFilter, action)
}

private fun requestExit(appState: AppState) {
    // Repeat calls do nothing, so prepareExit and cancelAll run at most once. The flag is set only
    // after tasks are cancelled.
    if (!appState.isExiting()) {
        appState.prepareExit()
        appState.session().tasks().cancelAll()
        appState.setExiting(true)
    }
}

@Composable
private fun buildWindowContent(
    isLoaded: Boolean,
    appState: AppState,
    navigation: NavigationState,
    keyFilter: KeyFilter,
    titleBarModel: ShortcutHost,
    chrome: MutableState<WindowChrome>,
    items: List<String>,
    applicationScope: ApplicationScope,
    exitMode: ShutdownCoordinator.ExitMode,
    windowState: WindowState,
    frameScope: FrameWindowScope,
) {
    if (isLoaded) {
        TitleBarHookEffect(frameScope.window, titleBarModel, appState, chrome)
    } else {
        AppMenus.appMenuBar(frameScope, appState, navigation, keyFilter)
    }

    val window = frameScope.window
    DisposableEffect(window) {
        registerWindowEffect(keyFilter, window, this)
    }

    LaunchedEffect(Unit) { AttachWindowLambda(frameScope) }

    LaunchedEffect(Unit) { WindowSetupLambda(frameScope, items, appState, navigation) }

    val window2 = frameScope.window
    val playback = appState.windowActivator()
    // Keyed on the window, so the same handler instance is passed to setHandler on each
    // recomposition until the window changes.
    remember(window2) {
        { focusWindowLater(window2) }
    }.let { playback.setHandler(it) }

    val dialogCount = DialogRegistry.dialogs().size

    // Restarts whenever the number of open dialogs changes, so opening or closing a dialog runs
    // this again.
    LaunchedEffect(dialogCount) { FocusPendingWindowsLambda(window2, appState, navigation) }

    if (ScanTaskConfig.isEnabled()) {
        // Created once while this branch stays in composition. If ScanTaskConfig turns off, the
        // controller is dropped and its listener cleared.
        val controller = remember {
            ScanTask(
                ScanTaskHandler(appState) { bringWindowToFrontLater(window2) },
            )
        }
        LaunchedEffect(controller) {
            SnapshotCollectLambda(controller, appState)
        }
        DisposableEffect(controller) {
            observeLifecycle(controller, this)
        }
    }

    if (appState.isExiting()) {
        val window3 = frameScope.window
        LaunchedEffect(Unit) { MainWindowLambda(exitMode, appState, window3, applicationScope) }
    } else {
        val windowInfo = LocalWindowInfo.current
        val windowFocused = windowInfo.isWindowFocused
        // Restarts each time window focus is gained or lost.
        LaunchedEffect(windowFocused) {
            StartupEffect(windowFocused, appState, titleBarModel)
        }
        val path = appState.language()
        // Rebuild the content when the language changes so the layout direction follows it.
        key(path) {
            val direction = if (TextDirection.isRightToLeft(path)) {
                LayoutDirection.Rtl
            } else {
                LayoutDirection.Ltr
            }
            CompositionLocalProvider(LocalLayoutDirection provides direction) {
                renderWindowContent(
                    isLoaded,
                    titleBarModel,
                    keyFilter,
                    chrome,
                    appState,
                    windowFocused,
                    windowState,
                    navigation,
                )
            }
        }
    }
}

private fun registerWindowEffect(keyFilter: KeyFilter, window: ComposeWindow, scope: DisposableEffectScope): DisposableEffectResult {
    keyFilter.setListener(DarkModeListener(window))
    return object : DisposableEffectResult {
        // Clearing the listener on dispose keeps DarkModeListener from outliving this window. A
        // new window re-registers because the effect is keyed on it.
        override fun dispose() {
            keyFilter.setListener(null)
        }
    }
}

private fun focusWindowLater(window: ComposeWindow) {
    // Defers the work to a later turn of the AWT event queue rather than running it inside the
    // current call.
    SwingUtilities.invokeLater {
        restoreAndFocusWindow(window)
    }
}

// Restores a minimized window before bringing it to the front.
private fun restoreAndFocusWindow(window: ComposeWindow) {
    // Clears only the ICONIFIED bit so other state bits survive. For example, ICONIFIED plus
    // MAXIMIZED_BOTH (1 | 6 = 7) becomes 6, so the window comes back maximized.
    if (window.extendedState and Frame.ICONIFIED != 0) {
        window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
    }
    window.toFront()
    window.requestFocus()
}

private fun bringWindowToFrontLater(window: ComposeWindow) {
    SwingUtilities.invokeLater { bringWindowToFront(window) }
}

private fun bringWindowToFront(window: ComposeWindow) {
    window.toFront()
}

private fun observeLifecycle(scanTask: ScanTask, scope: DisposableEffectScope): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            scanTask.setListener(null)
        }
    }
}
