/*
 * Compose disposal result that removes the controller's key listener when the effect leaves
 * composition, but only if a listener is currently set.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

class CallbackDisposer(private val controller: LibraryController) : DisposableEffectResult {
    override fun dispose() {
        if (controller.keyListenerFunction() != null) controller.setKeyListener(null)
    }
}
