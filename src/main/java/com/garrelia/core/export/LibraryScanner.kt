package com.garrelia.core.export

import com.garrelia.core.model.BookRecord
import com.garrelia.core.storage.CalibreLibrary
import com.garrelia.core.storage.SqlDatabase
import com.garrelia.core.storage.StorageUri
import java.io.File

/**
 * Reads a calibre library folder. A scan hands back the books it finds
 * and, separately, a report on the library itself.
 */
object LibraryScanner {

    data class ScannedBook(
        val record: BookRecord,
        val files: List<FoundFile>,
        val coverFile: File?,
    ) {
        override fun toString(): String = "Book(record=$record, files=$files, coverFile=$coverFile)"
    }

    data class FoundFile(private val format: String, val file: File, val size: Long?)

    /**
     * What a scan found: the database's version and integrity, the counts,
     * and the books and files that are missing or do not match.
     */
    data class LibraryCheck(
        val schemaVersion: Int = 0,
        val integrity: String = "",
        val bookCount: Int = 0,
        val fileCount: Int = 0,
        val missingFiles: List<String> = emptyList(),
        val sizeMismatches: List<String> = emptyList(),
        val missingCovers: List<String> = emptyList(),
        val booksWithoutFiles: List<String> = emptyList(),
        val unreadable: Boolean = false,
    ) {
        /**
         * Integrity must be exactly "ok", so the default empty string counts as unhealthy.
         */
        val isHealthy: Boolean
            get() = integrity == "ok" &&
                missingFiles.isEmpty() &&
                sizeMismatches.isEmpty() &&
                missingCovers.isEmpty() &&
                booksWithoutFiles.isEmpty() &&
                !unreadable

        override fun toString(): String =
            "Check(schemaVersion=$schemaVersion, integrity=$integrity, books=$bookCount, files=$fileCount, " +
                "missingFiles=$missingFiles, sizeMismatches=$sizeMismatches, missingCovers=$missingCovers, " +
                "booksWithoutFiles=$booksWithoutFiles, unreadable=$unreadable)"
    }

    fun scan(root: File, conn: SqlDatabase): Pair<List<ScannedBook>, LibraryCheck> {
        val books = CalibreLibrary.readBooks(conn, "calibre-import")

        // The first column of the first row; no row or a non-Number value ends as schema version
        // 0.
        val version = conn.query("PRAGMA user_version").firstOrNull()?.firstOrNull() as? Number
        // SQLite's quick_check returns "ok" when it finds no problem; no row gives an empty
        // string.
        val integrity = conn.query("PRAGMA quick_check").firstOrNull()?.firstOrNull()?.toString().orEmpty()
        var unreadable = false

        val missingFiles = mutableListOf<String>()
        val sizeMismatches = mutableListOf<String>()
        val missingCovers = mutableListOf<String>()
        val withoutFiles = mutableListOf<String>()

        val scanned = books.map { book ->
            val found = mutableListOf<FoundFile>()
            var folder: File? = null
            for (f in book.files) {
                // A file whose URL does not parse is skipped, so it is counted neither as found
                // nor as missing.
                val rel = StorageUri.parseUrl(f.url)?.second ?: continue
                val file = File(root, rel)
                // The folder ends as the parent of the last parsed file, and stays null when none
                // parsed.
                folder = file.parentFile
                val label = "${book.title} (${f.formatName})"
                if (file.isFile) {
                    found.add(FoundFile(f.formatName, file, file.length()))
                    val expected = f.sizeBytes
                    // A size of null or 0 or less is not checked. For example, 1024 expected
                    // against 1000 on disk is a mismatch.
                    if (expected != null && expected > 0 && expected != file.length()) {
                        sizeMismatches.add(label)
                    }
                } else {
                    missingFiles.add(label)
                }
            }
            // A book folder that exists but cannot be listed makes the library unreadable.
            val listable = folder?.let { dir -> !dir.exists() || dir.list() != null } ?: true
            if (!listable) unreadable = true
            if (found.isEmpty()) withoutFiles.add(book.title)

            // The cover is the referenced file, or else cover.jpg next to the book files.
            val coverRel = book.coverURL?.let { StorageUri.parseUrl(it)?.second }
            var cover = coverRel?.let { File(root, it) }?.takeIf { it.isFile }
            cover = cover ?: folder?.let { File(it, "cover.jpg") }?.takeIf { it.isFile }
            // A missing cover is reported only when one was referenced; cover.jpg alone is never
            // required.
            if (cover == null && book.coverURL != null) {
                missingCovers.add(book.title)
            }

            // The record keeps no id, file list, cover or library link; files and cover travel in
            // their own fields.
            ScannedBook(
                record = book.copy(id = "", files = emptyList(), coverURL = null, libraryID = null),
                files = found,
                coverFile = cover,
            )
        }
        // The file count includes only files found on disk, not every referenced one.
        return Pair(
            scanned,
            LibraryCheck(
                schemaVersion = version?.toInt() ?: 0,
                integrity = integrity,
                bookCount = scanned.size,
                fileCount = scanned.sumOf { it.files.size },
                missingFiles = missingFiles,
                sizeMismatches = sizeMismatches,
                missingCovers = missingCovers,
                booksWithoutFiles = withoutFiles,
                unreadable = unreadable,
            ),
        )
    }

    /** The books without files, then the missing files of the other books, each sorted. */
    fun collectFailures(check: LibraryCheck): List<String> {
        // A missing file of a book that has no files at all is already
        // covered by that book's own entry.
        val booksWithoutFiles = check.booksWithoutFiles.toSet()
        // Labels take the form "title (format)". For example, book "Dune" in booksWithoutFiles
        // drops "Dune (EPUB)" from the missing files.
        return check.booksWithoutFiles.sorted() + check.missingFiles.filter { entry ->
            booksWithoutFiles.none { entry.startsWith("$it (") }
        }.sorted()
    }

    /** The library folder: the given one if it holds metadata.db, or else
     * its single visible entry if that is a folder holding metadata.db. */
    fun findLibraryRoot(folder: File): File? {
        if (File(folder, "metadata.db").isFile) return folder
        // listFiles gives null for a non-folder or an I/O error, treated here as no entries.
        val children = folder.listFiles().orEmpty()
            .filterNot { it.name.startsWith(".") || it.name == "__MACOSX" }
        // Descends only when exactly one visible entry remains; two or more give null.
        if (children.size == 1 && children[0].isDirectory && File(children[0], "metadata.db").isFile) {
            return children[0]
        }
        return null
    }

    /** Whether the file is named metadata.db, in any letter case. */
    fun isMetadataDb(file: File): Boolean = file.name.equals("metadata.db", true)

    /** The outcome for one library: its counts, its check and its failures. */
    data class LibraryReport(
        val name: String,
        val bookCount: Int,
        val fileCount: Int,
        val check: LibraryCheck,
        val failures: List<String>,
    ) {
        override fun toString(): String =
            "Report(name=$name, books=$bookCount, files=$fileCount, check=$check, failures=$failures)"
    }
}
