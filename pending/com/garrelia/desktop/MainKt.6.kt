@file:JvmName("MainKt")

package com.garrelia.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.garrelia.core.localization.Localizer
import javax.swing.SwingUtilities

/**
 * Reading this local outside a provider calls defaultState, which throws IllegalStateException, so
 * every caller must sit under a provider of AppState.
 */
val appStateLocal: ProvidableCompositionLocal<AppState> = compositionLocalOf(::defaultState)

// Lets the user drag the element around; the resting position is stored in the app state in dp.
@Composable
fun Modifier.movableBar(): Modifier {
    val appState = appStateLocal.current
    val density = LocalDensity.current
    // The stored position is in dp and is converted to px once, when first composed. At density 2,
    // a stored (150, 40) starts at (300, 80) px.
    val pointer = remember {
        val position = appState.barPosition()
        mutableStateOf(Offset(position.first * density.density, position.second * density.density))
    }
    val bounds = remember { mutableStateOf(Rect.Zero) }
    // Keeps the bar this far from the edges. At density 2 that is 24 px.
    val inset = with(density) { 12.dp.toPx() }
    return this
        .onGloballyPositioned { coordinates -> updateBoundsInRoot(bounds, coordinates) }
        .absoluteOffset { clampedIntOffset(pointer, inset, bounds, this) }
        .pointerInput(Unit) {
            // The position is clamped again on drag end so that only an in-bounds value is saved,
            // then divided back to dp. At density 2, 300 px is saved as 150.
            detectDragGestures(
                onDragEnd = {
                    setPointerOffset(pointer, clampPointerOffset(inset, bounds, getPointerOffset(pointer)))
                    appState.updateBarPosition(
                        getPointerOffset(pointer).x / density.density,
                        getPointerOffset(pointer).y / density.density
                    )
                },
                onDrag = { change, dragAmount ->
                    change.consume()
                    setPointerOffset(pointer, clampPointerOffset(inset, bounds, getPointerOffset(pointer) + dragAmount))
                }
            )
        }
}

private fun defaultState(): AppState {
    throw java.lang.IllegalStateException("No state".toString())
}

private fun defaultNavigator(): NavigationState {
    throw java.lang.IllegalStateException("No navigator".toString())
}

private fun importLater(list: List<String>) {
    // Queues the import on the Swing event thread, so this returns before the batch is added.
    SwingUtilities.invokeLater { importBooks(list) }
}

// The whole list is queued as one batch.
private fun importBooks(list: List<String>) {
    ImportQueue.pending() += listOf(list)
}

@Composable
private fun appContent(items: List<String>, scope: ApplicationScope) {
    val appState = remember { AppState() }
    val navigator = remember { NavigationState() }
    val windowState = rememberWindowState(width = 1220.dp, height = 840.dp)
    // Keyed on windowState, so a new window state gets a new controller.
    val fullscreen = remember(windowState) { FullscreenController(windowState) }
    val exitMode = remember { ShutdownCoordinator.exitModeFor(AppDirectories.isWindows(), ::requestQuit, ::confirmQuit) }
    val titleBar = remember {
        TitleBarModel(
            { buildSearchResults(appState, fullscreen) },
            { item -> handleItemAction(appState, navigator, fullscreen, item) }
        )
    }
    val narrationActive = AppDirectories.isWindows() && appState.isNarrationOn && appState.currentBookId == null
    val pendingState = remember { mutableStateOf<Any?>(null) }
    val title = if (AppDirectories.isWindows()) {
        TitleFormatter.format(appState.currentItem?.book?.title)
    } else {
        Localizer.localize("Calibre Reader")
    }
    val icon = AppIcons.windowIcon()
    Window(
        onCloseRequest = { refreshIfIdle(appState) },
        state = windowState,
        title = title,
        icon = icon,
        onPreviewKeyEvent = { event -> handlePreviewKeyEvent(appState, titleBar, fullscreen, navigator, event) }
    ) {
        buildWindowContent(narrationActive, appState, navigator, fullscreen, titleBar, pendingState, items, scope, exitMode, windowState, this)
    }
    // Small always-on-top player window in the bottom right corner while playback runs.
    val playback = appState.playbackController
    val player = playback.player
    // Because its state is remembered inside this branch, closing and reopening the player puts it
    // back at the bottom end.
    if (playback.isActive && player != null && !appState.isPlayerWindowHidden) {
        val windowState2 = rememberWindowState(
            position = WindowPosition.Aligned(Alignment.BottomEnd),
            width = 480.dp,
            height = 290.dp
        )
        // Falls back from the book title to fallbackTitle and then to the app name.
        val playerTitle = playback.book?.title ?: playback.fallbackTitle ?: Localizer.localize("Calibre Reader")
        val playerIcon = AppIcons.windowIcon()
        Window(
            onCloseRequest = { dismissWindow(player, playback) },
            state = windowState2,
            title = playerTitle,
            icon = playerIcon,
            alwaysOnTop = true
        ) {
            renderWindowContent(appState, player, playback, this)
        }
    }
}
