package com.garrelia.core.search

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File

/**
 * Services the search code depends on: library entries, shelves, books, book files, indexes,
 * localized text and settings.
 */
interface SearchStore {
    val libraryEntries: List<Pair<String, String>>
    suspend fun getShelfNames(): Set<String>?
    suspend fun findShelves(name: String): List<SearchScope.Shelf>
    suspend fun getShelfBookIds(shelf: SearchScope.Shelf): Set<String>
    val books: List<BookRecord>
    val libraryDir: File
    fun getBookFile(book: BookRecord, file: BookFile): File?

    suspend fun exportBookFile(book: BookRecord, file: BookFile, target: File)
    suspend fun loadIndex(file: File): List<TextPassage>
    fun readSetting(key: String): String
    fun describeError(error: Throwable): String
    fun putSetting(key: String, value: String)
}
