package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.garrelia.core.home.ReadingPace
import com.garrelia.core.reader.AutoPageTurner
import com.garrelia.core.reader.BookPlace2
import com.garrelia.core.reader.PacePlace

/**
 * Follows the page index under the scroll and records reading progress and the reading place
 * for each new index.
 */
private data class PageSnapshotCollectCoroutine(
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
    private val sessionState: State<ReaderSession2>,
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
        // Index is zero-based, so the fraction counts the current page as read. Example: index 4
        // of count 10 gives 0.5. Offset is 0 because places are whole pages.
        library.saveReadingPlace(
            session.book,
            ReadingPlace(
                chapter = index,
                item = 0,
                fraction = ((index + 1).toDouble() / count).coerceIn(0.0, 1.0),
                format = session.file.formatName,
            ),
        )
        // The total is kept at least 1, even when count is 0.
        viewer.onNavigate(
            BookPlace2(index, maxOf(count, 1), 0.0),
        )
        }
    }
}
