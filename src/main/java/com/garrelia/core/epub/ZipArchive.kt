package com.garrelia.core.epub

import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

// ---------------------------------------------------------------------------
// MARK: ZIP reading
// ---------------------------------------------------------------------------

/**
 * Random access into a ZIP archive. The [java.util.zip.ZipFile] is opened once and held until
 * [close]; entry reads hold that archive's lock, so reads from one archive are serialized.
 */
class ZipArchive(file: File) {
    private val zip = ZipFile(file)

    /** Non-directory entries in archive order. */
    val entries: List<ZipEntry> = Collections.list(zip.entries()).filterNot { it.isDirectory }

    /** First entry per lowercased normalized path. */
    val entriesByName: Map<String, ZipEntry> = HashMap<String, ZipEntry>().apply {
        for (entry in this@ZipArchive.entries) {
            // putIfAbsent keeps the first entry when several names normalize and lowercase to the
            // same key. Later duplicates are reachable only through entries. Lookups must
            // lowercase with Locale.ROOT too.
            putIfAbsent(EpubPaths.normalizePath(entry.name).lowercase(Locale.ROOT), entry)
        }
    }

    /**
     * Synchronizing on zip makes reads from this archive run one at a time. Each entry is read
     * whole into memory.
     */
    fun readEntry(entry: ZipEntry): ByteArray = synchronized(zip) {
        zip.getInputStream(entry).use { it.readBytes() }
    }

    /** First entry ending in [withExtension], entries under `__MACOSX` excluded. */
    fun findEntry(withExtension: String): ZipEntry? = entries.firstOrNull {
        // withExtension must be lowercase without the dot. A name with no dot gives "" and never
        // matches.
        it.name.substringAfterLast('.', "").lowercase(Locale.ROOT) == withExtension &&
            !it.name.contains("__MACOSX")
    }

    /** Lets the file go; nothing may be read from this archive afterwards. */
    fun close() = zip.close()
}
