package com.garrelia.core.export

import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Przekazuje książki i katalog do LibraryExporter; bazy biblioteki otwiera openLibraryDatabase. */
class LibraryScanJob(private val books: List<LibraryBook>, private val target: File,
                     private val exporter: BookExporter) {
    suspend fun runTyped(scope: CoroutineScope): List<String> {
        // Binds openDatabase to exporter.store at call time; returns exportLibrary's list
        // unchanged.
        return LibraryExporter.exportLibrary(books, target, exporter.store::openDatabase)
    }
}
