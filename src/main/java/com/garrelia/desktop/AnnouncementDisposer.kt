package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposer for [DisposableEffect] that clears the current announcement token
 * when the composable leaves composition.
 *
 * @param announcement the announcement string to clear
 */
internal class AnnouncementDisposer(
    private val announcement: String,
) : DisposableEffectResult {
    override fun dispose() {
        // The token is cleared only if it still holds this text, so a newer overlay's token
        // survives when an older one leaves.
        if (AccessibilityAnnouncer.currentToken == announcement) {
            AccessibilityAnnouncer.currentToken = null
        }
    }
}
