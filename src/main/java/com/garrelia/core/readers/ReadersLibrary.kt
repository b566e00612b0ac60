package com.garrelia.core.readers

import com.garrelia.core.client.BookIdentifier
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgress

/**
 * Reading state of a library: books, progress per format, revisions and last-modified times.
 */
interface ReadersLibrary {
    val books: List<BookRecord>
    fun findBookId(identifier: String): Long?

    fun deleteBook(record: BookRecord)

    fun getProgress(
        book: BookRecord,
        format: BookFile,
    ): ReadingProgress?

    fun setProgress(
        book: BookRecord,
        format: BookFile,
        progress: ReadingProgress,
    )

    /**
     * Keyed by ReaderType, unlike progress, which is keyed by BookFile; callers must handle null.
     */
    fun getRevision(
        book: BookRecord,
        format: ReaderType,
    ): Long?

    fun setLastModified(
        book: BookRecord,
        revision: Long,
    )

    fun isArchived(book: BookRecord): Boolean

    /**
     * Nullable, so callers must handle a missing count.
     */
    val bookCount: Int?

    fun isDownloaded(book: BookRecord): Boolean

    /** Whether a format is allowed. Default: true. */
    fun allowsFormat(
        book: BookRecord,
        format: BookFile,
    ): Boolean = true

    /** Whether a book is locked. Default: false. */
    fun isLocked(book: BookRecord): Boolean = false

    /**
     * Sync hooks are empty by default, so implementations override only what they need.
     */
    fun onSyncStart() {}

    fun onSyncEnd() {}

    // The book's identifiers as (type, value) pairs.
    fun getIdentifiers(book: BookRecord): List<BookIdentifier> = book.identifiers.map { (type, value) -> BookIdentifier(type, value) }
}
