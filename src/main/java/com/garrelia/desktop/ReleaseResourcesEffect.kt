/*
 * Cleanup for a Compose disposable effect: disposes the read-aloud controller, then clears the
 * markup renderer's document.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

class ReleaseResourcesEffect(private val readAloud: ReadAloudController) : DisposableEffectResult {
    override fun dispose() {
        readAloud.dispose()
        MarkupRenderer.setDocument(null)
    }
}
