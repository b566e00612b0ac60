/*
 * On effect disposal, removes the key handler that the controller's map holds under the entry's
 * book title; a null entry does nothing.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

class RemoveEntryEffect(private val entry: ReaderSessionEntry?) : DisposableEffectResult {
    override fun dispose() {
        entry?.let {
            if (it.controller.keyHandlers[it.bookTitle] != null) {
                it.controller.keyHandlers.remove(it.bookTitle)
            }
        }
    }
}
