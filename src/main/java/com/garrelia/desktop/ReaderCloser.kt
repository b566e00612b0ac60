package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.garrelia.core.epub.Book

/**
 * Calls [Book.close] on the book, if there is one, when the effect is disposed.
 */
class ReaderCloser(private val book: Book?) : DisposableEffectResult {
    override fun dispose() {
        // Without a book nothing is called; otherwise close runs on every disposal.
        book?.close()
    }
}
