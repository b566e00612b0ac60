package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

/**
 * Handles menu key events (see [MenuKeyDetector]): when [onMenuKey] is
 * set, marks the panel open and claims the event.
 */
internal class MenuKeyFilter(
    private val onMenuKey: (() -> Unit)?,
    private val panelOpen: MutableState<Boolean>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean = onKeyEvent(event = event)

        private fun onKeyEvent(event: KeyEvent): Boolean {
            // Returning true stops other handlers from seeing the menu key; with no onMenuKey set,
            // the key passes through.
            if (onMenuKey != null && AccessibilityHelper.isMenuKeyEvent(event)) {
                panelOpen.value = true
                return true
            }
            return false
        }
}
