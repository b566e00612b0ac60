package com.garrelia.core.reader

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The one or two books of a reading session and how they share the window: which book has the
 * focus, the first book's share of the space ([zoom]), whether they stand side by side or above and
 * below ([isSwapped]), and whether scrolling one scrolls the other to the same passage
 * ([syncEnabled]).
 *
 * Nothing here is observable by itself: every change calls [onPageChanged], which the owner uses
 * to redraw. A pair's layout is kept in [pairStore] and the places found to match in [cache].
 */
class PairController(
    initialBook: BookInfo,
    private val source: ReaderSource,
    private val scope: CoroutineScope,
    private val cache: ParallelCache,
    private val pairStore: ParallelPairStore,
    private val onPageChanged: () -> Unit,
) {
    private val _books = mutableListOf(initialBook)

    /** The books in the order they are shown, the lead first. */
    val books: List<BookInfo> get() = _books

    private val loader = ParallelTextLoader(source, scope, Dispatchers.Default)

    /** The key of the book that has the focus; null when neither has it. */
    var selectedPage: String? = null
        private set

    /** The lead book's share of the space, kept between 0.05 and 0.95. */
    var zoom: Double = 0.5
        private set

    /** The share the divider is being dragged to, shown until the drag ends; null otherwise. */
    private var pendingShare: Double? = null

    val pendingZoom: Float? get() = pendingShare?.toFloat()

    /** True when the books stand above and below each other rather than side by side. */
    var isSwapped: Boolean = false
        set(value) {
            field = value
            publishState()
            changed()
        }

    /** Whether moving in one book moves the other to the same passage. */
    var syncEnabled: Boolean = true
        set(value) {
            field = value
            publishState()
            changed()
        }

    /** Where a book is to go next: set when the other book moved while linked. */
    var state: ParallelTarget? = null
        private set

    /** The place a book was last reported at, for the book it names. */
    var hint: BookPlace? = null
        private set

    private var serial = 0
    private var syncJob: Job? = null
    private val places = mutableMapOf<String, ChapterPlace>()
    private val tops = mutableMapOf<String, Int?>()

    /** The size of the window the books share, in dp. */
    var viewWidth = 0f
        private set
    var viewHeight = 0f
        private set

    /** True when two books share the window. */
    val hasTwoPages: Boolean get() = _books.size == 2

    /** The lead book's share, as the divider reads and sets it. */
    var ratio: Double
        get() = zoom
        set(value) = applySplitRatio(value)

    val splitRatio: Double get() = zoom

    /** The book last read beside the lead book, which can be opened beside it again. */
    val storedState: String?
        get() = _books.firstOrNull()?.let { pairStore.findPartner(it.id) }?.takeIf { key -> _books.none { it.id == key } }

    private fun changed() = onPageChanged()

    /** Moves the divider while it is dragged; the share is kept when the drag ends. */
    fun setSplitRatio(value: Double) {
        pendingShare = value.coerceIn(0.05, 0.95)
        changed()
    }

    /** Sets the share at once and keeps it. */
    fun applySplitRatio(value: Double) {
        pendingShare = null
        zoom = value.coerceIn(0.05, 0.95)
        publishState()
        changed()
    }

    /** Ends a drag of the divider, keeping the share it reached. */
    fun cancelZoomTimer() {
        pendingShare?.let { applySplitRatio(it) }
    }

    /** The size of the window the books share. */
    fun updatePageMargins(width: Float, height: Float) {
        if (width == viewWidth && height == viewHeight) return
        viewWidth = width
        viewHeight = height
        changed()
    }

    /** Gives the focus to the book under [key]. */
    fun handleTap(key: String) = selectKey(key)

    fun selectKey(key: String?) {
        if (selectedPage == key) return
        selectedPage = key
        changed()
    }

    /** Moves the focus to the other book. */
    fun advanceToUnread() {
        if (_books.size < 2) return
        val current = selectedPage ?: _books.first().id
        selectKey(_books.firstOrNull { it.id != current }?.id)
    }

    /** Adds [book] after the books shown. */
    fun appendBook(book: BookInfo) = addBook(book, first = false)

    /** Adds [book] before the books shown. */
    fun insertBook(book: BookInfo) = addBook(book, first = true)

    private fun addBook(book: BookInfo, first: Boolean) {
        _books.removeAll { it.id == book.id }
        // Two books at most: a third takes the place of the one without the focus.
        if (_books.size >= 2) _books.removeAll { it.id != (selectedPage ?: _books.first().id) }
        if (first) _books.add(0, book) else _books.add(book)
        restoreLayout()
        publishState()
        // The book opened comes to the passage of the one shown beside it, though that one last followed the partner
        // closed or replaced: the place it was sent to is no echo now.
        state = null
        _books.firstOrNull { it.id != book.id }?.let { shown -> places[shown.id]?.let { reportPlace(shown.id, it, tops[shown.id]) } }
        changed()
    }

    private fun restoreLayout() {
        if (_books.size != 2) return
        val layout = pairStore.findLayout(_books[0].id, _books[1].id) ?: return
        isSwapped = layout.vertical
        zoom = layout.split.coerceIn(0.05, 0.95)
        syncEnabled = layout.linked
    }

    fun removeByKey(key: String) {
        if (!_books.removeAll { it.id == key }) return
        places.remove(key)
        if (selectedPage == key) selectedPage = null
        if (state?.id == key) state = null
        changed()
    }

    /** Shows the books the other way round. */
    fun swapPages() {
        _books.reverse()
        zoom = 1 - zoom
        publishState()
        changed()
    }

    /** Forgets what was found about the book [key], so its passages are matched again. */
    fun forgetKey(key: String) {
        cache.forget(key)
        places.remove(key)
    }

    /** Matches the books' passages again, from the place the focused book is at. */
    fun reload() {
        val lead = selectedPage ?: _books.firstOrNull()?.id ?: return
        // The place the focused book was last sent to is matched again, not taken for an echo.
        if (state?.id == lead) state = null
        places[lead]?.let { reportPlace(lead, it, tops[lead]) }
        changed()
    }

    /** Keeps the pair's layout for the next time the two are read together. */
    fun publishState() {
        if (_books.size != 2) return
        pairStore.storeLayout(_books[0].id, _books[1].id, isSwapped, zoom, syncEnabled, null)
    }

    /**
     * Tells the controller that the book [key] is now at [place]. While linked, the other book is
     * sent to the passage that says the same: at once by the last match found for the pair, then
     * by a search of the other book's text around there (all of it before a first match, or while
     * its length is unknown).
     * [at] is where the text shown starts in the chapter, when the book knows it.
     */
    fun reportPlace(key: String, place: ChapterPlace, at: Int? = null) {
        places[key] = place
        tops[key] = at
        hint = BookPlace(key, null)
        if (!syncEnabled || _books.size != 2) return
        // A place reported by the book being moved is not echoed back.
        if (state?.id == key && state?.place == place) return
        val book = _books.firstOrNull { it.id == key } ?: return
        val other = _books.firstOrNull { it.id != key } ?: return
        val known = places[other.id]
        val count = known?.count ?: place.count
        val link = cache.link(key, other.id)
        val guess = link?.mapAnchor(place, atoB = true, count = count)
            ?: ChapterPlace.fromFraction(place.toPosition(), count)
        target(other.id, guess, null)
        syncJob?.cancel()
        syncJob = scope.launch {
            try {
                val found = loader.search(book, place, at, other, guess, wide = known == null || link == null) { text, from, into ->
                    source.matchStrings(listOf(text), from, into).firstOrNull()?.takeIf { it.isNotBlank() }
                } ?: return@launch
                cache.remember(key, other.id, ParallelLink(place, found.match))
                target(other.id, found.match, found.excerpt)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The quick guess stands when the texts cannot be matched.
            }
        }
    }

    private fun target(id: String, place: ChapterPlace, jump: JumpTarget?) {
        serial += 1
        state = ParallelTarget(id, place, jump, serial = serial)
        // A quick guess is counted in the reporting book's length: this one's is kept once found, and the passage
        // found stands as the top of the text it shows, for a book opened beside it later.
        if (jump != null) { places[id] = place; tops[id] = jump.offset }
        changed()
    }
}

/** The controller as the two-book layout reads it. */
typealias ReaderLayout = PairController

/** The controller as the divider reads it. */
typealias ParallelLayout = PairController

/** The controller as the pair menu reads it. */
typealias ParallelSettings = PairController

/** The controller as the pointer and scroll handlers read it. */
typealias ReaderState = PairController
