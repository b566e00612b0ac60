package com.garrelia.desktop

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import com.garrelia.core.model.PageTurnerWay

/** Matches key presses against the page-turner keys chosen in the reading settings. */
object ShortcutMatcher {
    /**
     * The way [event]'s key turns the page, or null when it is not a page-turner key. A Ctrl
     * chord never turns a page.
     */
    fun matchKeyAction(library: AppState, event: KeyEvent): PageTurnerWay? =
        library.preferences.pageTurnerKeys.findDirectionFiltered(
            event.key.keyCode, isRepeat = false, ctrlHeld = event.isCtrlPressed,
        )
}
