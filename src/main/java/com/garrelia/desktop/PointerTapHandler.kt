/*
 * Routes taps on one rendered book page into shared Compose state. It writes the word selection,
 * the status message, the pending way back (a link and label) and the pending note. Two coordinate
 * systems are in use. Word lookup, PDF notes and page links take scale-based coordinates from
 * toPageCoordinates. Back links, tape and markup badges take points 1000 units across the view
 * width. Following a page link saves the page in sight first, so the reader can return to it.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextMeasurer
import com.garrelia.core.localization.Localizer.localize as localizedFormat
import com.garrelia.core.markup.BadgeLocator
import com.garrelia.core.markup.InkVector
import com.garrelia.core.markup.MarkupPage
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.MarkLink
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.link
import com.garrelia.core.notes.BoxedText
import com.garrelia.core.notes.NoteLinker
import com.garrelia.core.reader.LinkResolver
import kotlinx.coroutines.CoroutineScope
import com.garrelia.core.notes.LinkPlaces

// A double tap selects the word under the pointer. A single tap clears the selection and then
// routes, in order, to a back link, tape (revealed or covered again), a markup badge, a PDF note
// link, a PDF note, or a page link.
class PointerTapHandler(
    private val scale: Pair<Double, Double>,
    private val boxedText: BoxedText,
    private val pageIndex: Int,
    private val selection: MutableState<TextSelection?>,
    private val backLinks: List<NoteLinker.Back>,
    private val measurer: TextMeasurer,
    private val markupPage: MarkupPage?,
    private val pdfNotes: List<PdfNoteDrawn>,
    private val linkMap: SnapshotStateMap<Int, List<LinkResolver.Link>>,
    private val markupLoader: MarkupLoader,
    private val lazyListState: LazyListState,
    private val loading: State<Boolean>,
    private val status: MutableState<String?>,
    private val pageCount: Int,
    private val pendingPair: MutableState<Pair<MarkLink, String>?>,
    private val scope: CoroutineScope,
    private val notes: List<ReadingNote>,
    private val controller: LibraryController,
    private val session: BookSession,
    private val format: BookFormat,
    private val pendingNote: MutableState<ReadingNote?>,
    private val revealTape: (InkVector) -> Boolean,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // These coordinates serve word, PDF note and link lookups; back links, tape and badges use
        // 1000-unit points computed in handleTap.
        val screenToInk: (Offset) -> Pair<Double, Double> = { offset -> toPageCoordinates(this, scale, offset) }
        detectTapGestures(
            onDoubleTap = { offset -> updateTextSelection(screenToInk, boxedText, pageIndex, selection, offset) },
            onTap = { handleTap(screenToInk, this, backLinks, measurer, markupPage, pdfNotes, linkMap, pageIndex, selection, markupLoader, lazyListState, loading, status, pageCount, pendingPair, scope, notes, controller, session, format, pendingNote, it) }
        )
    }

    // Both axes are divided by the view width and scaled by the first value of the pair.
    private fun toPageCoordinates(scope: PointerInputScope, pair: Pair<Double, Double>, offset: Offset): Pair<Double, Double> {
        // With width 400 px and scale.first 612, offset (200, 100) gives (306, 153).
        val x = offset.x / scope.size.width * pair.first
        val y = offset.y / scope.size.width * pair.first
        return Pair(x, y)
    }

    private fun updateTextSelection(
        screenToInk: (Offset) -> Pair<Double, Double>,
        boxedText: BoxedText,
        pageIndex: Int,
        state: MutableState<TextSelection?>,
        offset: Offset
    ) {
        val (x, y) = screenToInk(offset)
        // The range is treated as inclusive, so its last index gets one added for substring.
        val range = boxedText.wordRangeAt(x, y)
        // When no word is found or it is blank, result stays null and setSelection clears any
        // earlier selection.
        var result: TextSelection? = null
        if (range != null) {
            val text = boxedText.text.substring(range.first, range.last + 1)
            if (text.isNotBlank()) {
                result = TextSelection(pageIndex, range, offset)
            }
        }
        setSelection(state, result)
    }

    private fun handleTap(
        screenToInk: (Offset) -> Pair<Double, Double>,
        scope: PointerInputScope,
        backLinks: List<NoteLinker.Back>,
        measurer: TextMeasurer,
        markupPage: MarkupPage?,
        pdfNotes: List<PdfNoteDrawn>,
        linkMap: SnapshotStateMap<Int, List<LinkResolver.Link>>,
        pageIndex: Int,
        selection: MutableState<TextSelection?>,
        markupLoader: MarkupLoader,
        lazyListState: LazyListState,
        loading: State<Boolean>,
        status: MutableState<String?>,
        pageCount: Int,
        pendingPair: MutableState<Pair<MarkLink, String>?>,
        coroutineScope: CoroutineScope,
        notes: List<ReadingNote>,
        controller: LibraryController,
        session: BookSession,
        format: BookFormat,
        pendingNote: MutableState<ReadingNote?>,
        offset: Offset
    ) {
        // Every single tap drops the selection, even when nothing below is hit.
        setSelection(selection, null)
        val (x, y) = screenToInk(offset)
        // Page points 1000 units across the view width, kept apart from x and y above.
        val nx = offset.x / scope.size.width * 1000.0
        val ny = offset.y / scope.size.width * 1000.0
        val backLink = TextNotesLayout.findNoteAt(nx, ny, backLinks, measurer)
        if (backLink != null) {
            // The label names the page in sight at tap time, one-based; restorePosition reads that
            // page again for the way back itself.
            restorePosition(status, pageCount, markupLoader, lazyListState, loading, pendingPair, coroutineScope, backLink.back, localizedFormat("Page %1\$@", pageNumber(markupLoader, lazyListState, loading) + 1))
            return
        }
        // True from revealTape ends the routing, so tape over a badge or link takes the tap.
        if (revealTape(InkVector(nx, ny))) return
        if (markupPage != null) {
            // The point is built again from the same values as nx and ny.
            val link = BadgeLocator.badgeAt(
                InkVector(
                    offset.x / scope.size.width * 1000.0,
                    offset.y / scope.size.width * 1000.0
                ), markupPage
            )
            if (link != null) {
                // Unlike a back link, the label here is the tapped page, one-based, not the page
                // in sight.
                restorePosition(status, pageCount, markupLoader, lazyListState, loading, pendingPair, coroutineScope, link, localizedFormat("Page %1\$@", pageIndex + 1))
                return
            }
        }
        // When link areas overlap, the last matching entry in the list wins.
        val linkedNote = pdfNotes.lastOrNull { it.item.hitsLink(x, y) }
        if (linkedNote != null) {
            // A hit note without a link falls through to the plain note check below.
            val noteLink = linkedNote.note.link
            if (noteLink != null) {
                restorePosition(status, pageCount, markupLoader, lazyListState, loading, pendingPair, coroutineScope, noteLink, NoteLinker.summarize(linkedNote.note))
                return
            }
        }
        val hitNote = pdfNotes.lastOrNull { it.item.hitsNote(x, y) }
        if (hitNote != null) {
            // If the id is in neither list, null is stored, which clears any pending note.
            setPendingNote(pendingNote, findOrLoadNote(notes, controller, session, format, hitNote.note.id))
            return
        }
        // A page with no entry in linkMap is searched as an empty list, so no link is found.
        val linkAt = LinkResolver.findLinkAt(linkMap.get(Integer.valueOf(pageIndex)) ?: emptyList(), x, y)
        if (linkAt != null) {
            val page = linkAt.page
            // No way back is saved on this path, unlike restorePosition.
            if (page != null) {
                scrollToSegment(markupLoader, pageCount, coroutineScope, loading, lazyListState, page)
            }
            // A link carrying both a page and a URL scrolls and also tries to open the URL.
            val url = linkAt.url
            // Only URLs that nothing on this computer opens produce a message.
            if (url != null && !BrowserLauncher.openUrl(url)) {
                setStatusMessage(status, localizedFormat("No app on this device opens \u201c%1\$@\u201d.", url))
            }
        }
    }

    private fun setSelection(state: MutableState<TextSelection?>, value: TextSelection?) {
        state.value = value
    }

    private fun setStatusMessage(status: MutableState<String?>, message: String) {
        status.value = message
    }

    private fun setPendingNote(state: MutableState<ReadingNote?>, note: ReadingNote?) {
        state.value = note
    }

    /** The page in sight: the pager's page, or the one the scrolled list shows most of. */
    private fun pageNumber(loader: MarkupLoader, listState: LazyListState, loading: State<Boolean>): Int =
        loader.findPageIndex(listState, loading)

    /** Turns or scrolls the pages to [page], kept within the document. */
    private fun scrollToSegment(
        loader: MarkupLoader,
        pageCount: Int,
        scope: CoroutineScope,
        loading: State<Boolean>,
        listState: LazyListState,
        page: Int,
    ) {
        // With no pages there is nothing to scroll to, so the loader is not called.
        if (pageCount <= 0) return
        loader.scrollToPage(pageCount, scope, loading, listState, page)
    }

    /**
     * Follows [link]: a page of this document is scrolled to, with a way back to the page in sight
     * named [label]; an address opens outside the app.
     */
    private fun restorePosition(
        status: MutableState<String?>,
        pageCount: Int,
        loader: MarkupLoader,
        listState: LazyListState,
        loading: State<Boolean>,
        wayBack: MutableState<Pair<MarkLink, String>?>,
        scope: CoroutineScope,
        link: MarkLink,
        label: String,
    ) {
        // A page in the link takes priority; its address is then ignored.
        val page = link.getPage()
        if (page != null) {
            // The way back is recorded before scrolling, so it names the page the reader was on,
            // not the target.
            wayBack.value = LinkPlaces.pageLink(pageNumber(loader, listState, loading)) to label
            scrollToSegment(loader, pageCount, scope, loading, listState, page)
            return
        }
        // A link with neither a page nor an address does nothing.
        val address = link.normalizedAddress() ?: return
        if (!BrowserLauncher.openUrl(address)) {
            setStatusMessage(status, localizedFormat("No app on this device opens \u201c%1\$@\u201d.", address))
        }
    }

    /** The note [id] among [notes], else among the book's stored notes of [format]. */
    private fun findOrLoadNote(
        notes: List<ReadingNote>,
        controller: LibraryController,
        session: BookSession,
        format: BookFormat,
        id: String,
    ): ReadingNote? = notes.firstOrNull { it.id == id }
        ?: controller.getNotes(session.book.key, format).firstOrNull { it.id == id }
}
