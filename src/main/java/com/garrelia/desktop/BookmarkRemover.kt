package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Removes this reader's entry from the map when the effect is disposed; a null handle is ignored.
 */
class BookmarkRemover(private val session: ReaderHandle?) : DisposableEffectResult {
    override fun dispose() {
        session?.let { active ->
            if (active.controller.keyHandlers[active.bookTitle] != null) {
                // Removal runs only when the title maps to a non-null value; a null handle does
                // nothing.
                active.controller.keyHandlers.remove(active.bookTitle)
            }
        }
    }
}
