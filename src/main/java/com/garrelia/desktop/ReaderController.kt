package com.garrelia.desktop

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.garrelia.core.epub.Book
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One book read in the app's own pages: the book, the chapter shown, and its pages through a
 * [ReaderPagerState]. Every move goes through here: page turns from taps, the wheel, the keys and
 * the page bar, and jumps to a chapter, a found word or a note ([ScrollCommand]s).
 */
internal class ReaderController(private val book: Book, start: ScrollCommand) {
    /** The pages of the chapter laid out, the page in sight and a move waiting for its chapter. */
    val pager = ReaderPagerState()

    /** The chapter shown, as its index in the spine. */
    var chapter by mutableIntStateOf(start.chapter.coerceIn(0, maxOf(book.spine.size - 1, 0)))
        private set

    init {
        pager.pending = start
    }

    /** The laid-out chapter, when it is the one shown. */
    val layout: ChapterRef? get() = pager.document?.takeIf { it.chapter == chapter }

    /** The page in sight in the chapter's layout. */
    val page: Int get() = pager.pageIndex

    /** Whether a move is still waiting for its chapter to be laid out. */
    val isMoving: Boolean get() = pager.pending != null || layout == null

    /**
     * Whether the pages are in sight: a panel over them (contents, search, settings, a note) takes
     * page turns and places away from them.
     */
    var isNotesVisible by mutableStateOf(true)

    /** A picture of the page in sight, for a page turn to be drawn from; set by the page view. */
    var renderState by mutableStateOf<EngineSpread?>(null)

    /** The app's own pages are always turned page by page, one page at a time. */
    val isPagedMode: Boolean get() = true
    val spreadPageCount: Int get() = pager.pageSize
    val isTwoPage: Boolean get() = pager.pageSize == 2
    val isVertical: Boolean get() = false
    val isRightToLeft: Boolean get() = false

    val spineSize: Int get() = book.spine.size

    fun getBook(): Book = book

    /** The indices of the blocks on the page shown, or null before the chapter is laid out. */
    fun getRange(): IntRange? {
        val slices = layout?.pages?.getOrNull(page) ?: return null
        if (slices.isEmpty()) return null
        return slices.first().block..slices.last().block
    }

    /** Takes a new layout of the shown chapter; a layout of another chapter comes too late and is dropped. */
    fun onLaidOut(laid: ChapterRef) {
        if (laid.chapter == chapter) pager.onDocumentChanged(laid)
    }

    /** Whether [steps] pages on (or back) lies inside the book. */
    fun canMove(steps: Int): Boolean {
        val laid = layout ?: return false
        val next = maxOf(page + steps * pager.pageSize, minOf(page - 1, 0))
        return next in 0 until laid.pageCount ||
            (steps > 0 && chapter + 1 < spineSize) ||
            (steps < 0 && chapter > 0)
    }

    /** Turns [steps] pages, into the next or the previous chapter at either end; false at the book's ends. */
    fun turn(steps: Int): Boolean {
        val laid = layout ?: return false
        // A spread a re-layout left starting on its second page turns by whole spreads, back to the
        // chapter's first page before the chapter before.
        val next = maxOf(page + steps * pager.pageSize, minOf(page - 1, 0))
        when {
            next in 0 until laid.pageCount -> pager.pageIndex = next
            steps > 0 && chapter + 1 < spineSize -> goTo(ScrollCommand.Start(chapter + 1))
            steps < 0 && chapter > 0 -> goTo(ScrollCommand.End(chapter - 1))
            else -> return false
        }
        return true
    }

    /**
     * Turns [steps] pages and waits, for at most half a second, until the new page has been
     * drawn, so that a page turn can be drawn from the page before to the page after.
     */
    suspend fun scrollScreen(steps: Int): Boolean {
        val before = renderState
        if (!turn(steps)) return false
        withTimeoutOrNull(500) { snapshotFlow { renderState }.first { it !== before } }
        return true
    }

    /** The last move [goTo] was given, until the scrolled list has brought in the block it chose. */
    var asked: ScrollCommand? = null

    /** Goes where [command] says: at once in the chapter shown, else once its chapter is laid out. */
    fun goTo(command: ScrollCommand) {
        if (spineSize == 0) return
        asked = command
        val target = command.chapter.coerceIn(0, spineSize - 1)
        if (target == chapter && layout != null) {
            pager.handleGesture(command)
        } else {
            pager.pending = command
            chapter = target
        }
    }

    /** Lets the book go; its files are closed. */
    fun dispose() {
        book.close()
    }
}

/** The controller of a book's pages, as the page views and page turns name it. */
internal typealias ReaderBinder = ReaderController

/**
 * Turns the pages of [pagerState] by [direction] spreads, the other way when [reversed]; false at
 * either end of the chapter, where the pages stay.
 */
internal fun turnPage(pagerState: ReaderPagerState, reversed: State<Boolean>, direction: Int): Boolean {
    val step = if (reversed.value) -direction else direction
    val next = pagerState.pageIndex + step * pagerState.pageSize
    if (next !in 0 until pagerState.pageCount) return false
    pagerState.pageIndex = pagerState.alignToPage(next)
    return true
}
