package com.garrelia.desktop

import com.garrelia.core.archive.ArchiveReader
import com.garrelia.core.export.BookBundler
import com.garrelia.core.export.LibraryStore
import com.garrelia.core.model.BookRecord
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LibraryController {
    suspend fun deleteLibraryFolder(file: File): Boolean = withContext(Dispatchers.IO) {
        // A false result can still mean part of the tree was removed.
        file.deleteRecursively()
    }

    suspend fun extractArchive(archive: File, destination: File): List<File> = withContext(Dispatchers.IO) {
        // A failure in extracting or listing yields an empty list, and anything already written to
        // destination stays on disk.
        runCatching {
            ArchiveReader.extract(archive, destination)
            BookBundler.listFiles(destination)
        }.getOrDefault(emptyList())
            // Skips the resource-fork folder that macOS archivers add.
            .filter { !it.path.contains("__MACOSX") }
    }

    suspend fun resolveBookForImport(bookKey: String): LibraryStore.Candidate? =
        BookImporter.resolveBook(bookKey)

    suspend fun importFilesForBook(files: List<File>, bookRecord: BookRecord): BookRecord = withContext(Dispatchers.IO) {
        // Files are attached in list order, each to the record the previous attach returned; an
        // empty list returns bookRecord unchanged.
        files.fold(bookRecord) { current, file ->
            attachFile(current, file)
        }
    }

    suspend fun importNewBooks(libraryFiles: List<File>, existingKeys: List<File>): List<BookRecord> = withContext(Dispatchers.IO) {
        // Matching uses File equality, so paths must be spelled alike; files whose record creation
        // throws are dropped silently.
        val existing = existingKeys.toSet()
        libraryFiles
            .filterNot { it in existing }
            .mapNotNull { file -> runCatching { createRecordFromFile(file) }.getOrNull() }
    }

    suspend fun syncLibraryData(session: LibrarySession): Unit = withContext(Dispatchers.IO) {
        runCatching { session.syncer.clearAll() }
    }

    suspend fun loadRemoteSnapshotCount(session: LibrarySession): Result<Int> = withContext(Dispatchers.IO) {
        runCatching { session.syncer.loadSnapshot() }
    }

    suspend fun loadCover(bookRecord: BookRecord): ByteArray? = withContext(Dispatchers.IO) {
        CoverCache.loadCoverBytes(this@LibraryController, bookRecord)
    }

    suspend fun bundleBook(files: List<File>, bookRecord: BookRecord, coverBytes: ByteArray?): BookRecord =
        withContext(Dispatchers.IO) {
            assembleRecord(files, bookRecord, coverBytes)
        }
}
