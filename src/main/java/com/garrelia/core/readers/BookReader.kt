/*
 * Contract for a reader that opens a book file, reads its text, seeks by page, and exports a book
 * record into a destination directory in the requested formats.
 */
package com.garrelia.core.readers

import com.garrelia.core.export.TaskQueue
import com.garrelia.core.model.BookRecord
import java.io.File

interface BookReader {
    suspend fun exportBook(book: BookRecord, formats: List<String>, embedCover: Boolean, destDir: File): File

    /**
     * Returns null unless an implementation overrides it.
     */
    fun getSettings(): TaskQueue? = null

    fun setLocation(location: String) {}

    fun isReady(): Boolean

    fun isOpen(): Boolean

    fun getFile(): File

    suspend fun readText(file: File): String

    fun seekTo(page: Long): Boolean

    fun close()

    /** The book's cover, or null when it has none. */
    suspend fun loadBookBytes(book: BookRecord): ByteArray?
}
