package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectScope

/** Closes the book, ignoring any failure. */
private data class CloseQuietlyAction(
    private val scope: DisposableEffectScope,
    private val page: PdfBook?,
) {

    fun closeQuietly() {
        // runCatching swallows close failures; a null book closes nothing.
        runCatching { page?.close() }
    }
}
