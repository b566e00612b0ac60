package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.BandPicker

/** Picks a band from the book's cover bytes, or null if there are none or anything fails. */
internal class ReaderDocumentJob(
    private val controller: LibraryController,
    private val record: BookRecord,
) {
    /**
     * Any failure, from reading bytes or picking, yields null, as does a book without cover bytes.
     */
    suspend fun runSuspend(): BandPicker.BookBand? = runCatching {
        bookCoverBytes(controller, record)?.let { BandPicker.pickBand(it.dominantSwatches) }
    }.getOrNull()
}
