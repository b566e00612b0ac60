package com.garrelia.desktop

import androidx.compose.ui.input.key.KeyEvent
import com.garrelia.core.model.ShortcutArea

/**
 * Key handler for the main window. Tries the page-turner keys, the shortcut
 * host, fullscreen handling and the reader's interceptor in turn, then falls
 * back to reader or library shortcuts depending on whether an item is open.
 */
internal class KeyEventFilter(
    private val controller: LibraryController,
    private val host: ShortcutHost,
    private val fullscreen: FullscreenController,
    private val navigation: ActionDispatcher,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleKey(event)

    private fun handleKey(event: KeyEvent): Boolean {
        if (PageTurnerUi.handleKeyEvent(controller, event)) return true

        // The shortcut host handles keys only while it is visible and the window is not
        // fullscreen.
        if (host.isVisible && !fullscreen.fullscreen && host.handler.onKeyEvent(event)) return true
        // Fullscreen handling is told whether an item is open.
        if (fullscreen.onKeyEvent(event, controller.currentItem != null)) return true

        if (controller.currentItem != null) {
            val overlay = controller.keyEventInterceptor
            // The reader's interceptor sees the key before the screen does. Only an explicit true
            // consumes it, and a null interceptor falls through.
            if (overlay?.invoke(event) == true) {
                return true
            }
        }

        return if (controller.currentItem != null) {
            val result = controller.currentScreen?.handleKeyEvent(event) ?: false
            if (result) {
                // The screen already handled the key, so the reader shortcut is resolved here only
                // to log it.
                val shortcut = event.resolveShortcut(ShortcutArea.reader)
                if (shortcut != null) ShortcutMenus.recordAction(shortcut.first.action)
            }
            result
        } else {
            // With no item open, library shortcuts are dispatched here and logged only when
            // handled. An unbound key returns false.
            val shortcut = event.resolveShortcut(ShortcutArea.library)
            if (shortcut != null) {
                val result = handleAction(controller, navigation, shortcut.first.action)
                if (result) ShortcutMenus.recordAction(shortcut.first.action)
                return result
            } else {
                return false
            }
        }
    }
}
