package com.garrelia.core.export

import com.garrelia.core.media.MediaInfo
import com.garrelia.core.model.BookRecord
import java.io.File

class BookExporter(
    private val errorFormatter: ErrorFormatter,
) {
    /**
     * Keeps non-local records that have files, none of which can be exported.
     */
    fun selectMatchedRecords(records: List<BookRecord>): List<BookRecord> =
        records.filter { r ->
            !r.isLocal && r.files.isNotEmpty() &&
                r.files.none { errorFormatter.exportFile(r, it) != null }
        }

    /**
     * Copies every file of [book] into a new "named-" subdirectory of [workDir], under names built from the record.
     * Returns list of (formatUpper, file, sourcePath).
     */
    private fun extractNamedFiles(
        book: LibraryBook,
        workDir: File,
    ): List<Triple<String, File, String>> {
        val namer = FileNameBuilder()
        // A fresh random directory per call keeps names from repeated exports into one workDir
        // from overwriting each other.
        val namedDir = File(workDir, "named-${java.util.UUID.randomUUID()}").also { it.mkdirs() }
        val results = ArrayList<Triple<String, File, String>>()
        for (libFile in book.files) {
            val namedName = namer.buildFileName(book.record, libFile.format)
            val namedFile = File(namedDir, namedName)
            ProgressContext.KEY.copyFile(libFile.file, namedFile)
            // Locale.ROOT keeps the case mapping independent of the device locale.
            val formatUpper = libFile.format.uppercase(java.util.Locale.ROOT)
            results.add(Triple(formatUpper, namedFile, libFile.source))
        }
        return results
    }

    /**
     * Pairs media tracks with named files by their original source path.
     * Returns the reordered file list (tracks-first order) and an updated MediaInfo
     * whose tracks use named filenames. Files not referenced by tracks are appended after.
     */
    private fun pairTracksWithFiles(
        namedFiles: List<Triple<String, File, String>>,
        mediaInfo: MediaInfo?,
    ): Pair<List<File>, MediaInfo?> {
        if (mediaInfo == null) return Pair(namedFiles.map { it.second }, null)
        // With duplicate source paths, the last entry wins, so earlier duplicates end up among the
        // unreferenced files at the tail.
        val sourceToEntry = namedFiles
            .filter { it.third != null }
            .associateBy { it.third }
        val paired = mediaInfo.sortedTracks.mapNotNull { track ->
            val entry = sourceToEntry[track.file] ?: return@mapNotNull null
            val namedTrack = track.copy(file = entry.second.name)
            Pair(namedTrack, entry)
        }
        // When no track's file matches a source path, the file order and mediaInfo are returned
        // unchanged.
        if (paired.isEmpty()) return Pair(namedFiles.map { it.second }, mediaInfo)
        val referenced = paired.map { it.second }.toSet()
        // Matched files follow sortedTracks order; the rest keep their extraction order.
        val ordered = paired.map { it.second.second } +
            namedFiles.filter { it !in referenced }.map { it.second }
        // Tracks whose file matched no source path are dropped from the returned tracks.
        val updatedInfo = mediaInfo.copy(tracks = paired.map { it.first })
        return Pair(ordered, updatedInfo)
    }

}
