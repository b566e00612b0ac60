package com.garrelia.desktop

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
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

/** The page-turner keys while a book is open: a press turns the page of the book that has the focus. */
object PageTurnerUi {
    fun handleKeyEvent(controller: LibraryController, event: KeyEvent): Boolean {
        val session = controller.currentScreen ?: return false
        val way = ShortcutMatcher.matchKeyAction(controller, event) ?: return false
        // The key's release is taken too, so that it reaches nothing else.
        return event.type != KeyEventType.KeyDown || session.handleNavigation(way)
    }
}
