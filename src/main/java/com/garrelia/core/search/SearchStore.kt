package com.garrelia.core.search

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File

/**
 * Services the search code depends on: library entries, shelves, books, book files, PDF passages,
 * error descriptions and settings.
 */
interface SearchStore {
    val libraryEntries: List<Pair<String, String>>
    suspend fun getReadBookIds(): Set<String>?
    suspend fun findShelves(name: String): List<SearchScope.Shelf>
    suspend fun getShelfBookIds(shelf: SearchScope.Shelf): Set<String>
    val books: List<BookRecord>
    val tempDir: File
    fun getBookFile(book: BookRecord, file: BookFile): File?

    suspend fun exportBookFile(book: BookRecord, file: BookFile, target: File)
    suspend fun readPdfPassages(file: File): List<TextPassage>
    fun readSetting(key: String): String
    fun describeError(error: Throwable): String
    fun putSetting(key: String, value: String)
}
