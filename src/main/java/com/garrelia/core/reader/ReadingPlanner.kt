package com.garrelia.core.reader

import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord

/**
 * Rules for the reader's defaults and resume position.
 */
object ReadingPlanner {

    data class StartPosition(val chapter: Int, val place: Double, val isOffset: Boolean) {
        override fun toString(): String = "Start(chapter=$chapter, place=$place, isOffset=$isOffset)"
    }

    /** Formats in order of preference. */
    private val supportedFormats = listOf(
        BookFormat.epub, BookFormat.kepub, BookFormat.azw3, BookFormat.mobi,
        BookFormat.txt, BookFormat.document, BookFormat.chm, BookFormat.pdf,
    )

    /** Which book file to target — keeps the selection if it's still offered, else picks a format. */
    fun pickBookFile(record: BookRecord, current: BookFile?, predicate: (BookFile) -> Boolean): BookFile? {
        val offered = record.files.filter { !it.isCalibreHighlights && it.format != null && predicate(it) }
        // The current file is kept whenever an offered file has the same url, even if a preferred
        // format is also offered.
        if (current != null && offered.any { it.url == current.url }) return current
        for (format in supportedFormats) {
            val match = offered.firstOrNull { it.format == format }
            if (match != null) return match
        }
        // Formats outside the preference list are the last resort; null when nothing is offered.
        return offered.firstOrNull()
    }

    fun hasPlayableFile(record: BookRecord, file: BookFile?, predicate: (BookFile) -> Boolean): Boolean =
        (record.media == null || record.media?.kind == MediaKind2.audiobook) && pickBookFile(record, file, predicate) != null

    /** Maps a [ReaderPosition] and the saved state to where playback starts. */
    fun toStartPosition(position: ReaderPosition, savedChapter: Int?, savedPlace: Double?, savedProgress: Double?): StartPosition =
        when (position) {
            is ReaderPosition.Beginning -> StartPosition(0, 0.0, true)
            is ReaderPosition.Place -> StartPosition(position.chapter, position.offset.toDouble(), true)
            is ReaderPosition.WhereStopped -> {
                // Progress at or above 0.999 counts as finished and restarts from the top; no
                // saved progress counts as 0.
                val finished = (savedProgress ?: 0.0) >= 0.999
                if (finished || savedChapter == null) StartPosition(0, 0.0, true)
                else StartPosition(maxOf(savedChapter, 0), (savedPlace ?: 0.0).coerceIn(0.0, 1.0), false)
            }
        }

    /** Turns a start position into the index of the piece that holds it. */
    fun chapterForOffset(start: StartPosition, pieces: List<SpokenPiece>, totalLength: Int): Int {
        // A non-offset place is a fraction of the whole text: 0.25 of 4000 characters gives offset
        // 1000, truncated.
        val offset = if (start.isOffset) start.place.toInt() else (start.place * totalLength).toInt()
        return TextSegmenter.segmentIndexAt(offset, pieces)
    }

    /** The status line: the section title (or its number), marked when paused. */
    fun describeProgress(isPreparingBook: Boolean, isPlaying: Boolean, sectionTitle: String?, index: Int, sectionCount: Int): String {
        if (isPreparingBook) return Localizer.localize("Getting ready…")
        val title = if (!sectionTitle.isNullOrBlank()) sectionTitle
        else Localizer.localize("Part %1\$@ of %2\$@", index + 1, maxOf(sectionCount, 1))
        return if (isPlaying) title else Localizer.localize("Paused · %1\$@", title)
    }

    /**
     * The first index from [start] that [accept] takes, walking back first when [backward] and then
     * forward from the next index; null if every candidate is rejected.
     */
    fun findIndex(start: Int, count: Int, backward: Boolean, accept: (Int) -> Boolean): Int? {
        if (count <= 0) return null
        // An out-of-range start is clamped, so start 9 with count 5 begins at index 4.
        var i = start.coerceIn(0, count - 1)
        while (i in 0 until count) {
            if (accept(i)) return i
            i += if (backward) -1 else 1
        }
        // A failed backward walk continues forward past the original start: start 3 of 5 tries 3,
        // 2, 1, 0, then 4.
        return if (backward) findIndex(start + 1, count, false, accept).takeIf { start + 1 < count } else null
    }
}
