/*
 * Declares what a library backend must provide: reading and refreshing book records, handling
 * covers, exporting and copying files, connecting to accounts, managing shelves, and adding,
 * editing, merging and removing books. The suspend operations must be called from a coroutine,
 * while the rest are plain calls. Only touchRecord has a body, and that body does nothing.
 */
package com.garrelia.core.export

import com.garrelia.core.client.ServerConfig
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File

/** The operations on a library of books. */
interface BookStore {
    fun listBooks(): List<BookRecord>
    suspend fun refreshAll()
    /**
     * The result is nullable, so a caller must handle the case where no cover bytes come back.
     */
    suspend fun loadCover(record: BookRecord): ByteArray?
    fun hasCover(record: BookRecord): Boolean
    fun connectionTitle(account: String): String?
    fun exportFile(record: BookRecord, file: BookFile): File?
    fun findBook(name: String): BookRecord?
    fun isConnected(account: String): Boolean
    fun openDatabase(file: File): SqlSession
    suspend fun saveFileTo(record: BookRecord, file: BookFile, target: File)
    fun createShelf(name: String): String?
    suspend fun planExport(
        record: BookRecord,
        names: List<String>,
        details: Boolean, notes: Boolean, theme: Boolean, fonts: Boolean,
        target: File,
    ): Pair<List<File>, List<String>>
    /**
     * Because of the empty default body, an implementation may leave this out, and calling it then
     * has no effect.
     */
    suspend fun touchRecord(record: BookRecord) {}
    suspend fun scanFolder(folder: String)
    fun addBook(files: List<File>, meta: BookRecord, cover: ByteArray?): BookRecord
    fun setCover(record: BookRecord, cover: ByteArray): BookRecord
    suspend fun editBook(record: BookRecord, newTitle: String, newAuthors: String): BookRecord
    fun describeError(error: Throwable): String
    fun fetchRemote(account: String): ServerConfig?
    fun renameBook(record: BookRecord, title: String)
    fun attachFile(record: BookRecord, file: File): BookRecord
    fun moveFile(file: BookFile, from: BookRecord, to: BookRecord): BookFile?
    fun updateBook(record: BookRecord)
    fun removeBook(record: BookRecord)
    fun mergeBooks(
        into: BookRecord,
        from: BookRecord,
        files: List<BookFile>,
    )
    suspend fun deleteFile(record: BookRecord, file: BookFile)
    val tempDir: File
    /**
     * Each entry is a pair of strings, and the signature does not say which element is which.
     */
    fun listShelves(): List<Pair<String, String>>
    fun listAccounts(): List<Pair<String, String>>
}
