/*
 * Passes each key event to the markup editor and returns whether the editor reported handling it.
 */
package com.garrelia.desktop

import androidx.compose.ui.input.key.KeyEvent

class KeyEventForwarder(private val editor: DesktopMarkupEditor) {
    fun handleKey(event: KeyEvent): Boolean = editor.handleKeyEvent(event)
}
