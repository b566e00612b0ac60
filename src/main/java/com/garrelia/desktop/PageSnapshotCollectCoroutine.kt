package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.garrelia.core.home.ReadingPace
import com.garrelia.core.model.ReadingProgressMath
import com.garrelia.core.reader.AutoPageTurner
import com.garrelia.core.reader.ChapterPlace
import com.garrelia.core.reader.PacePlace
import com.garrelia.core.readers.ReadingPositionTracker

/**
 * Follows the page index under the scroll and records reading progress and the reading place
 * for each new index; the place is written back only on a real move ([tracker]).
 */
internal data class PageSnapshotCollectCoroutine(
    private val page: PdfBook?,
    private val count: Int,
    private val readerState: ReaderViewState,
    private val list: LazyListState,
    private val flag: State<Boolean>,
    private val controller: FullscreenController,
    private val library: LibraryController,
    private val session: ReadingSession,
    private val kind: ReadingPace.Kind,
    private val viewer: ViewerState,
    private val pager: AutoPageTurner,
    private val sessionState: State<ReaderSessionEntry?>,
    private val tracker: ReadingPositionTracker,
) {

    suspend fun invokeWithScope() {
        if (page == null) return
        // snapshotFlow emits only when the computed index changes, so each page is recorded once
        // per arrival.
        snapshotFlow { readerState.findPageIndex(list, flag) }.collect { index ->
        controller.hideChrome()
        // No reading session is logged when the factory returns null.
        PacePlace.forBook(index, count)?.let { pace ->
            library.logReadingSession(session.book, pace.units, kind, pace.largest)
        }
        library.touchSession(session.book)
        // Opening the book at its saved or synced page writes nothing back: only a real move does.
        val now = System.currentTimeMillis()
        tracker.recordFirstSeen(now)
        // Index is zero-based, so the fraction counts the current page as read. Example: index 4
        // of count 10 gives 0.5; a one-page document is not finished on opening. Offset is 0
        // because places are whole pages.
        val moved = tracker.advance(index, 0.0, now)
        if (moved) library.saveReadingPlace(
            session.book,
            ReadingPlace(
                chapter = index,
                item = 0,
                fraction = ReadingProgressMath.progressFraction(index, count),
                at = now,
                format = session.file.formatName,
            ),
        )
        // The total is kept at least 1, even when count is 0. Read beside another book, only a
        // real move is reported too: the page opened at follows the book read, not the other way.
        if (moved) viewer.onNavigate(
            ChapterPlace(index, maxOf(count, 1), 0.0),
        )
        }
    }
}
