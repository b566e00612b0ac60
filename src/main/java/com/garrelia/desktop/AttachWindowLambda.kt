package com.garrelia.desktop

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope

/** Installs the app icon into the opened AWT window. */
class AttachWindowLambda(
    private val windowScope: FrameWindowScope,
) {
    suspend fun runAction(scope: CoroutineScope) {
        // The icons are set on the underlying AWT window, not on the Compose scope.
        val window = windowScope.window
        AppIcons.applyWindowIcons(window)
    }
}
