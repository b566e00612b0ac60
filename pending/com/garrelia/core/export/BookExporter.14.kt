package com.garrelia.core.export

import com.garrelia.core.media.MediaKind
import com.garrelia.core.media.MediaTrack
import com.garrelia.core.media.TrackOrganizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.DuplicateGroup
import java.util.Locale

class BookExporter(
    private val store: BookStore,
) {
    /**
     * Merge the files and media of every entry in [duplicates] into the stored row for [record].
     *
     * Audio is handled per-track (not per-file):
     *
     *  - For every audio file of a duplicate, look up its track either by
     *    (a) matching the file name against the duplicate's media.sortedTracks, or
     *    (b) synthesizing a minimal [MediaTrack] for any audio file that has no track.
     *  - For each (track, sourceFile) pair, reuse the dest's file if it already holds
     *    one with the same fileName and sizeBytes, otherwise move it over via
     *    BookStore.moveFile.
     *  - Append a [MediaTrack] to the merged list for every (track, file) that was placed.
     *  - Hand the merged track list to TrackOrganizer.buildMediaInfo.
     *
     * Non-audio files are moved when dest has no file with the same format name.
     * Afterwards dest's coverSizeBytes is set to the largest file size, if any.
     *
     * Returns the merged BookRecord, or null if [record] isn't stored.
     */
    fun mergeRecord(record: BookRecord, duplicates: List<BookRecord>): BookRecord? {
        var dest = store.findBook(record.id) ?: return null

        for (row in duplicates) {
            if (row.id == record.id) continue
            val sourceRow = store.findBook(row.id) ?: continue

            // --- Audio: per-track lookup + per-file move/dedupe ---
            val sourceAudioFiles = sourceRow.files.filter {
                it.format == BookFormat.audio &&
                    !it.isCalibreHighlights()
            }
            if (sourceAudioFiles.isNotEmpty()) {
                // (a) Source audio files keyed by fileName, matched against the source
                //     row's tracks. Matched files are taken out of the map.
                val tracksByFile = mutableMapOf<String, BookFile>()
                for (f in sourceAudioFiles) tracksByFile[f.fileName] = f

                val sourceTracks = sourceRow.media?.sortedTracks.orEmpty()
                val candidatePairs = mutableListOf<Pair<MediaTrack, BookFile>>()
                for (track in sourceTracks) {
                    // Removing matched entries keeps a file paired with a track out of the orphans
                    // below, and a file named by several tracks pairs only with the first of them.
                    val srcFile = tracksByFile.remove(track.file)
                    if (srcFile != null) candidatePairs.add(track to srcFile)
                }
                // (b) Synthesize a single-file track for any audio file the source has
                //     no track metadata for.
                val orphans = sourceAudioFiles.filter { tracksByFile.containsKey(it.fileName) }
                for (srcFile in orphans) {
                    // The title drops only the last extension, e.g. "part.01.mp3" becomes
                    // "part.01"; a name without a dot is kept whole.
                    val title = srcFile.fileName.substringBeforeLast('.')
                    candidatePairs.add(
                        MediaTrack(file = srcFile.fileName, title = title) to srcFile,
                    )
                }

                // (c) For each (track, src) pair, move the file if dest is missing it.
                val mergedTracks = mutableListOf<MediaTrack>()
                for ((track, src) in candidatePairs) {
                    // Dedupe by (fileName, sizeBytes).
                    val existing = dest.files.firstOrNull {
                        // Sizes compare with ==, so two files with null sizeBytes and the same
                        // name also count as the same file.
                        it.fileName == src.fileName && it.sizeBytes == src.sizeBytes
                    }
                    if (existing != null) {
                        // Reusing dest's copy leaves the source file unmoved; the track still
                        // joins the merged list.
                        mergedTracks.add(track.copy(file = existing.fileName))
                        continue
                    }
                    // A failed move drops this track from the merged list rather than keeping a
                    // track that points at a missing file.
                    val moved = store.moveFile(src, sourceRow, dest) ?: continue
                    // Updating dest here lets later pairs and the non-audio check below see the
                    // moved file.
                    dest = dest.copy(files = dest.files + moved)
                    mergedTracks.add(track.copy(file = moved.fileName))
                }

                // A lone track with no media on either row leaves dest's media null.
                if (mergedTracks.size > 1 || dest.media != null || sourceRow.media != null) {
                    val kind = sourceRow.media?.kind ?: MediaKind.audiobook
                    dest = dest.copy(
                        media = TrackOrganizer.buildMediaInfo(dest, mergedTracks, kind),
                    )
                }
            }

            // --- Non-audio formats: file move only (no per-format track metadata) ---
            for (format in sourceRow.files) {
                // Audio files, including the highlights files skipped above, are never moved by
                // this loop.
                if (format.format == BookFormat.audio) continue
                // Only the first file of each format name is moved, because dest is updated after
                // each move.
                if (dest.files.any { it.formatName == format.formatName }) continue
                val moved = store.moveFile(format, sourceRow, dest)
                if (moved != null) {
                    dest = dest.copy(files = dest.files + moved)
                }
            }

            // The source row is removed even when some of its files could not be moved.
            store.removeBook(sourceRow)
        }

        // Largest known file size, falling back to the current value.
        val newCover = dest.files.mapNotNull { it.sizeBytes }.maxOrNull() ?: dest.coverSizeBytes
        dest = dest.copy(coverSizeBytes = newCover)

        // Everything is written in a single update, after all duplicates are handled.
        store.updateBook(dest)
        return dest
    }

    /**
     * Update title/authors for [target], transferring formats from all [duplicates].
     *
     *   - The [target] row is the sink: it absorbs the formats of every duplicate
     *     with a different id.
     *   - [newTitle]/[newAuthors] are trimmed and written only when non-empty and
     *     different from the current values; an empty value keeps the current one.
     *
     * Returns the edited record, or the refreshed target when nothing changed.
     */
    suspend fun updateMetadata(
        duplicates: List<BookRecord>,
        target: BookRecord,
        newTitle: String,
        newAuthors: String,
    ): BookRecord {
        // Step 1: merge every duplicate's formats into target's row. Formats whose
        //         format name already exists on target are left out.
        val others = duplicates.filter { it.id != target.id }
        for (dup in others) {
            // target.files is the record as passed in and is not re-read between duplicates, so
            // two duplicates with the same new format both list it.
            val missingFormats = dup.files.filterNot { f ->
                target.files.any { it.formatName == f.formatName }
            }
            store.mergeBooks(dup, target, missingFormats)
        }

        // Step 1b: carry every duplicate's formats into the chosen row as one group
        //          headed by the target.
        val chosenGroup = DuplicateGroup(
            dedupeKey = "chosen-" + target.id,
            entries = listOf(target) + others,
        )
        moveFormats(chosenGroup, target)

        // Re-read after moveFormats so the metadata edit isn't stamped onto a stale
        // snapshot. Non-local rows are matched by id and libraryID; local rows are
        // looked up by id and keep the target's libraryID.
        val freshTarget =
            if (!target.isLocal) store.listBooks().firstOrNull {
                it.id == target.id && it.libraryID == target.libraryID
            }
            else store.findBook(target.id)?.copy(libraryID = target.libraryID)
        var finalTarget = freshTarget ?: target

        // Step 2: stamp the title/authors edits (if any).
        val trimmedTitle = newTitle.trim()
        val trimmedAuthors = newAuthors.trim()
        // Authors are compared in their " & "-joined form, so "A & B" with the same authors is no
        // change.
        val currentAuthors = finalTarget.authors.joinToString(" & ")
        val titleDiffer = trimmedTitle.isNotEmpty() && trimmedTitle != finalTarget.title
        val authorsDiffer = trimmedAuthors.isNotEmpty() && trimmedAuthors != currentAuthors

        if (titleDiffer || authorsDiffer) {
            finalTarget = store.editBook(
                record = finalTarget,
                newTitle = if (trimmedTitle.isEmpty()) finalTarget.title else trimmedTitle,
                newAuthors = if (trimmedAuthors.isEmpty()) currentAuthors else trimmedAuthors,
            )
        }

        return finalTarget
    }

    /** Position of the format named [name] in [order], or order.size if it isn't listed. */
    private fun formatRank(order: List<BookFormat>, name: String): Int {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val format = BookFormat.fromName(name.lowercase(Locale.ROOT))
        if (format != null) {
            val index = order.indexOf(format).takeIf { it >= 0 }
            if (index != null) return index
        }
        // Formats not in order rank after every listed one.
        return order.size
    }

    private fun rankByFormat(order: List<BookFormat>, entry: IndexedValue<String>): Comparable<*> =
        formatRank(order, entry.value)

    private fun rankByIndex(entry: IndexedValue<String>): Comparable<*> = entry.index

    private fun tripleLabel(entry: Triple<String, Int, Int>): CharSequence = entry.first

    /**
     * Adds the edit's tag to the book [bookId] unless it already has it (case-insensitive),
     * then applies the edit's name, if any.
     */
    private fun applyEdit(edit: MetadataEdit?, bookId: String) {
        edit?.tag?.trim()?.takeIf { it.isNotEmpty() }?.let { tag ->
            val record = store.findBook(bookId)
            // Tags match case-insensitively, so "Fiction" is not added beside "fiction".
            if (record != null && record.tags.none { it.equals(tag, ignoreCase = true) }) {
                store.updateBook(record.copy(tags = record.tags + tag))
            }
        }
        // The record is read again so the name is set on the row that already carries the added
        // tag.
        edit?.name?.let { name ->
            store.findBook(bookId)?.let { record ->
                store.setName(record, name)
            }
        }
    }
}
