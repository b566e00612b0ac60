/*
 * Drains the shared SearchHistory queue, restores and raises the window, then hands each queued
 * path list to the controller.
 */
package com.garrelia.desktop

import androidx.compose.ui.awt.ComposeWindow
import kotlinx.coroutines.CoroutineScope

// Brings the main window forward and opens the path lists queued in
// SearchHistory.
class FocusPendingWindowsLambda(
    private val window: ComposeWindow,
    private val controller: LibraryController,
    private val navigation: ActionDispatcher,
) {
    suspend fun runAction(scope: CoroutineScope) {
        // Copied first, so clearing the queue cannot change what the loop sees.
        val paths = SearchHistory.entries.toList()
        if (paths.isEmpty()) return
        SearchHistory.entries.clear()
        // Clears only the minimized bit, leaving the other state bits unchanged.
        if (window.extendedState and java.awt.Frame.ICONIFIED != 0) {
            window.extendedState = window.extendedState and java.awt.Frame.ICONIFIED.inv()
        }
        window.toFront()
        window.requestFocus()
        for (path in paths) controller.handleLaunchArguments(path, navigation)
    }
}
