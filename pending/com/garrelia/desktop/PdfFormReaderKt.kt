package com.garrelia.desktop

import androidx.compose.ui.graphics.Color
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.FormSession
import com.garrelia.core.reader.ReaderFormText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves a copy of the book with the form answers filled in and adds the
 * copy to this library. Returns the imported record.
 */
suspend fun importBook(
    library: LibraryController,
    book: BookRecord,
    session: FormSession,
): BookRecord {
    val title = ReaderFormText.filledInTitle(book.title)
    val exportDir = File(System.getProperty("java.io.tmpdir"), "calibre-reader-forms")
    val copy = session.exportPdf(title, exportDir)
    // The source book's metadata replaces what the file yields, except for the new title; the
    // temporary copy is deleted whether or not the import succeeds.
    val imported = try {
        withContext(Dispatchers.IO) {
            library.createRecordFromFile(copy)
        }.copy(
            title = title,
            authors = book.authors,
            tags = book.tags,
            languages = book.languages,
            publisher = book.publisher,
            comments = book.comments,
        )
    } finally {
        // The exported file lives in its own temporary directory; drop it.
        copy.parentFile.deleteRecursively()
    }
    library.addBook(imported)
    // Cleared only after the record is added, so a failed import leaves the answers marked
    // unsaved.
    session.clearDirty()
    return imported
}

/** "name.pdf" unless it is taken, then "name 2.pdf", "name 3.pdf", ... */
private fun nextFreeFile(directory: File, fileName: String): File {
    var candidate = File(directory, fileName)
    var n = 2
    while (candidate.exists()) {
        // "report.pdf" becomes "report 2.pdf"; only the last extension is split off, so "a.tar.gz"
        // becomes "a.tar 2.gz".
        candidate = File(directory, fileName.substringBeforeLast('.') + " $n." + fileName.substringAfterLast('.'))
        n++
    }
    return candidate
}


/**
 * ARGB: alpha 0x33 is 51 of 255, about 20% opaque.
 */
private val fieldBackgroundColor = Color(0x332F6FEB)
