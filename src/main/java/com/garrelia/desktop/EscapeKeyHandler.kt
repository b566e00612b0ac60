/*
 * Turns an Escape key-down into a dismiss callback. It works as a key-event function that a popup
 * can take directly. For menus that take no focus, it is installed as the app state's key
 * listener, and the disposer built from that app state is returned for cleanup.
 */
package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EscapeKeyHandler(
    private val onDismissRequest: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handleKeyEvent(event)

    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only Escape key-down counts. The matching key-up and all other keys return false, so
        // they are not consumed.
        if (event.type == KeyEventType.KeyDown && (event.key == Key.Escape)) {
            onDismissRequest()
            return true
        }
        return false
    }
}

/** While shown, a menu that takes no focus is closed by Escape, through the reader's key listener. */
@Composable
internal fun EscapeClosesMenu(dismiss: () -> Unit) {
    val app = LocalAppState.current
    // Keyed on app, so a new app state disposes the old effect and installs the listener again.
    DisposableEffect(app) { app.setKeyListener(EscapeKeyHandler(dismiss)); CallbackDisposer(app) }
}
