package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

class RemoveEntryEffect(private val entry: ReaderState?) : DisposableEffectResult {
    override fun dispose() {
        // A null state removes nothing; otherwise the title's entry is dropped if present.
        entry?.let {
            if (it.controller.activeEntries[it.bookTitle] != null) {
                it.controller.activeEntries.remove(it.bookTitle)
            }
        }
    }
}
