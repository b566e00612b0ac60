package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectScope

/** Closes the book, ignoring any failure. */
internal data class CloseQuietlyAction(
    private val scope: DisposableEffectScope,
    private val page: PdfBook?,
) {

    fun closeQuietly() {
        // runCatching swallows close failures; a null book closes nothing.
        runCatching { page?.close() }
    }
}

/** An open document of pages, as the page views' effects name it. */
typealias PdfBook = PageSource
