package com.garrelia.desktop

import com.garrelia.core.epub.PagePositionMap
import com.garrelia.core.home.ReadingPace
import com.garrelia.core.reader.PacePlace
import kotlinx.coroutines.flow.FlowCollector

/**
 * Logs reading-pace totals as the viewer moves between pages/chapters: converts the reported
 * page index + sub-progress into a reading-pace position and records it under the current
 * session's book and [kind]. No-ops when the position can't be determined.
 */
internal class ReadingPaceCollector(
    private val pagedMode: Boolean,
    private val positions: PagePositionMap,
    private val blocks: List<TextBlock>,
    private val library: LibraryController,
    private val session: ReadingSession,
    private val kind: ReadingPace.Kind,
) : FlowCollector<Triple<Int, Int, Int>?> {

    override suspend fun emit(value: Triple<Int, Int, Int>?) = collectPace(value)

    private suspend fun collectPace(triple: Triple<Int, Int, Int>?) {
        if (triple == null) return
        val place =
            if (pagedMode) {
                // Paged layout: the triple is chapter, page within chapter and page count, and
                // sub-progress is fixed at 0.
                PacePlace.forChapter(
                    unitCounts = positions.textLengths,
                    chapterIndex = triple.first,
                    chapterPaced = true,
                    pageInChapter = triple.second,
                    pageCount = triple.third,
                    bookFraction = 0.0,
                )
            } else {
                // Otherwise the second value is a block index, turned into a fraction of the
                // blocks. For example, block 30 of 120 gives 0.25. The chapter counts as one page,
                // and empty blocks give 0 instead of dividing by zero.
                PacePlace.forChapter(
                    unitCounts = positions.textLengths,
                    chapterIndex = triple.first,
                    chapterPaced = false,
                    pageInChapter = 0,
                    pageCount = 1,
                    bookFraction = if (blocks.isEmpty()) 0.0 else (triple.second.toDouble() / blocks.size),
                )
            }
        // A null place means the position couldn't be determined, so nothing is logged.
        place?.let { pace ->
            library.logReadingSession(session.book, pace.units, kind, pace.largest)
        }
    }
}
