package com.garrelia.core.media

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord

object TrackOrganizer {

    /**
     * Build MediaInfo for a book: falls back to the book's audio files when it has no
     * media info, replaces tracks with the same file by [newTracks] and appends them,
     * re-sorts naturally when all names share the same pattern, and renumbers.
     */
    fun buildMediaInfo(
        book: BookRecord,
        newTracks: List<MediaTrack>,
        type: MediaType,
    ): MediaInfo {
        val existing = book.media ?: run {
            val audioTracks = book.files
                .filter { it.format == BookFormat.audio && !it.isCalibreHighlights }
                .map { MediaTrack(file = it.fileName, title = it.fileName.substringBeforeLast('.')) }
            MediaInfo(kind = type, tracks = audioTracks)
        }

        val newFiles = newTracks.map { it.file }.toSet()
        // A file re-added through newTracks appears only once, at its new position.
        val deduped = existing.sortedTracks.filter { it.file !in newFiles }

        // If the names don't share one pattern, the order is existing tracks followed by the new
        // ones.
        val combined = (deduped + newTracks).let { tracks ->
            sortTracks(tracks) ?: tracks
        }.mapIndexed { idx, track -> track.copy(disc = null, number = idx + 1, trackTotal = null) }

        return existing.copy(tracks = combined)
    }

    /**
     * If every track filename shares the same pattern apart from its digit runs, re-sort
     * by those numbers. Returns null if the names don't follow one pattern.
     */
    fun sortTracks(tracks: List<MediaTrack>): List<MediaTrack>? {
        val sorted = naturalSortOrder(tracks.map { it.file.substringBeforeLast('.') })
            ?: return null
        return sorted.map { tracks[it] }
    }

    /**
     * Returns the indices of [names] ordered by natural sort (digit runs compared
     * numerically), or null if there are fewer than two names, the first name has no
     * digits, or the names don't all share the same shape.
     */
    fun naturalSortOrder(names: List<String>): List<Int>? {
        if (names.size <= 1) return null
        val keyed = names.map { name ->
            val key = StringBuilder()
            val nums = mutableListOf<Int>()
            val buf = StringBuilder()
            // The trailing space forces a final digit run to be flushed, so a name ending in
            // digits still records its number.
            for (ch in "${name.lowercase()} ") {
                if (ch in '0'..'9') {
                    buf.append(ch)
                } else {
                    if (buf.isNotEmpty()) {
                        // Each digit run becomes one '#', so names that differ only in their
                        // numbers share a key. For example, "Part 10" and "part 2" both give "part
                        // # ", with numbers [10] and [2].
                        key.append('#')
                        // Cap at 9 digits to avoid overflow
                        nums.add(buf.take(9).toString().toIntOrNull() ?: 0)
                        buf.clear()
                    }
                    key.append(ch)
                }
            }
            key.toString() to nums
        }
        // Fail-safe: only sort if the name pattern is uniform across all files
        if (keyed.first().second.isEmpty()) return null
        // Different keys mean the names follow different patterns, so natural sorting is skipped.
        if (keyed.map { it.first }.toSet().size != 1) return null
        return names.indices.sortedWith { ai, bi ->
            val (_, aNums) = keyed[ai]
            val (_, bNums) = keyed[bi]
            // Tracks with equal numbers keep their input order.
            if (aNums == bNums) ai.compareTo(bi)
            else compareNumericKeys(aNums, bNums)
        }
    }

    private fun compareNumericKeys(a: List<Int>, b: List<Int>): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            if (a[i] != b[i]) return a[i].compareTo(b[i])
        }
        return a.size.compareTo(b.size)
    }

    /**
     * Re-sorts and renumbers an audiobook with more than one track in the order given by
     * [opfOrder]; returns null otherwise or if no order could be found.
     */
    fun renumberAudiobook(info: MediaInfo, opfOrder: List<String>): MediaInfo? {
        if (info.kind != MediaType.audiobook || info.tracks.size <= 1) return null
        val ordered = TrackSorter.orderTracks(info.sortedTracks, opfOrder) ?: return null
        return info.copy(tracks = ordered.mapIndexed { idx, t -> t.copy(disc = null, number = idx + 1, trackTotal = null) })
    }
}
