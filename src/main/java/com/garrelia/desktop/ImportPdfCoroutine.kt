/*
 * When enabled, uploads the book's notes to the club readers session, keyed by the book's key with
 * the PDF format, along with its title and authors.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookFormat
import com.garrelia.core.readers.ClubCopyKey

internal class ImportPdfCoroutine(val enabled:Boolean, val libraryController: LibraryController, val session:BookSession) {
    suspend fun invoke() {
        if (!enabled) return
        libraryController.clubReading.readersSession.uploadNotes(ClubCopyKey(session.book.key, BookFormat.pdf), session.book.title, session.book.authors)
    }
}
