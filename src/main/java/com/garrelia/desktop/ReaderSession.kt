package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.garrelia.core.epub.TextDecoder
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.PageTurnerWay
import com.garrelia.core.model.ShortcutAction
import com.garrelia.core.model.ShortcutArea
import com.garrelia.core.model.ShortcutBinding
import com.garrelia.core.model.ShortcutKey
import com.garrelia.core.notes.HtmlTextExtractor
import com.garrelia.core.reader.BookInfo
import com.garrelia.core.reader.ChapterText
import com.garrelia.core.reader.ParallelCache
import com.garrelia.core.reader.ParallelPairStore
import com.garrelia.core.reader.PairController
import com.garrelia.core.reader.PdfPasswordManager
import com.garrelia.core.reader.ReaderSource

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.pdfbox.text.PDFTextStripper

/**
 * Owns the open books in this session, the page renderers, and the reader
 * controller. A [scope] passed in is used as is; otherwise a supervisor
 * scope on the main dispatcher is created.
 */
class ReaderSession(
    private val library: AppState,
    primary: BookSession,
    scope: CoroutineScope? = null,
) : ReaderSource {
    val books = mutableStateListOf<BookSession>()

    /**
     * A supervisor job keeps one failed child, such as a failed open, from cancelling the others.
     */
    private val scope: CoroutineScope = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var busy by mutableStateOf<Boolean>(false)
    var progressText by mutableStateOf<String?>(null)
    var errorText by mutableStateOf<String?>(null)
    var currentPage by mutableIntStateOf(0)
        private set
    val pageProvider = BookRepository(library.translator())
    private val pageRenderers = mutableMapOf<String, BookEntry>()
    val keyHandlers = mutableMapOf<String, ActionMenuItem>()
    // The menus and dialogs open over the books now (the pair's, those counted by [MenuOpenOverBooks]):
    // with one open, Escape closes the menu and keeps the books, and the divider's handle stays.
    var menusOpen by mutableIntStateOf(0)
    private val parallelCache = ParallelCache(
        location = File(AppDirectories.stateDir, "Parallel"),
        scope = library.scope,
    )
    val reader: PairController

    init {
        books += primary
        // Incremented on every page change and never set elsewhere, so it counts changes rather
        // than holding a page index.
        reader = PairController(
            initialBook = toReaderBook(primary),
            source = this,
            scope = this.scope,
            cache = parallelCache,
            pairStore = ParallelPairStore(File(AppDirectories.stateDir, "parallel-pairs.json")),
            onPageChanged = { currentPage++ },
        )
    }

    override suspend fun loadChapters(book: BookInfo, indices: List<Int>?): Map<Int, ChapterText> {
        // A book not held by this session loads nothing.
        val session = books.firstOrNull { it.book.key == book.id }
            ?: return emptyMap()
        return withContext(Dispatchers.IO) {
            if (book.reflows) {
                pagesFromBook(session, indices)
            } else {
                pagesFromPdf(
                    PdfPasswordManager.replicaFile(session.localFile, session.file.formatName),
                    indices,
                )
            }
        }
    }

    private fun pagesFromBook(session: BookSession, indices: List<Int>?): Map<Int, ChapterText> {
        // Without a reader, no chapters are returned.
        val epub = library.openReader(session) ?: return emptyMap()
        return try {
            epub.spine.withIndex()
                .filter { indices == null || indices.contains(it.index) }
                .mapNotNull { (idx, chapter) ->
                    val resource = epub.getResource(chapter.path) ?: return@mapNotNull null
                    val html = TextDecoder.decode(resource.data)
                    val (text, paras) = HtmlTextExtractor.toPlainTextWithBreaks(html)
                    idx to ChapterText(text, chapter.path, paras)
                }.toMap()
        } finally {
            // Runs whether extraction finishes or throws.
            epub.close()
        }
    }

    private fun pagesFromPdf(file: File, indices: List<Int>?): Map<Int, ChapterText> {
        val doc = PdfLoader.openDocument(file)
        doc.use { document ->
            val stripper = PDFTextStripper()
            // Null means every page. Indices outside the document are dropped, so an empty or
            // fully out-of-range list yields an empty map.
            val pageRange = indices
                ?.filter { it in 0 until document.numberOfPages }
                ?: (0 until document.numberOfPages).toList()
            val map = mutableMapOf<Int, ChapterText>()
            for (idx in pageRange) {
                // PDFTextStripper pages are 1-based while indices are 0-based, so index 0 extracts
                // page 1 alone.
                stripper.startPage = idx + 1
                stripper.endPage = idx + 1
                map[idx] = ChapterText(stripper.getText(document))
            }
            return map
        }
    }

    override suspend fun matchStrings(
        paragraphs: List<String>,
        leftLang: String,
        rightLang: String,
    ): List<String> =
        pageProvider.translate(paragraphs, leftLang, rightLang).map { it.orEmpty() }

    fun refreshPages() {
        pageProvider.onConfirm { reader.reload() }
    }

    fun openBook(record: BookRecord, append: Boolean = true) {
        progressText = record.title
        scope.launch {
            try {
                val (format, local) = library.resolveReadableFile(record)
                val session = BookSession(book = record, localFile = local, file = format)
                books += session
                library.ensureBookSettings(record)
                if (!append) {
                    reader.insertBook(toReaderBook(session))
                } else {
                    reader.appendBook(toReaderBook(session))
                }
                reader.selectKey(record.key)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                errorText = exception.message
                    ?: Localizer.localize("“%1\$@” could not be opened.", record.title)
            }
            progressText = null
        }
    }

    /** Look up the [BookRecord] under the reader's stored key. */
    fun findCurrentRecord(): BookRecord? {
        val key = reader.storedState ?: return null
        return library.allBooks.firstOrNull { it.key == key }
    }

    /** Open the record found by [findCurrentRecord] after the book shown, as the session lists it. */
    fun openCurrentBook() {
        val record = findCurrentRecord() ?: return
        openBook(record)
    }

    fun closeBook(key: String) {
        reader.removeByKey(key)
        books.removeAll { it.book.key == key }
        // Removed together with the book, so no renderer outlives its session entry.
        pageRenderers.remove(key)
    }

    fun reverseBooks() {
        reader.swapPages()
        // Reversed together with the reader's swap, so list order matches the pages.
        books.reverse()
    }

    internal fun registerRenderer(key: String, entry: BookEntry) {
        pageRenderers[key] = entry
    }

    /** Resets every renderer except the one under [key]. */
    fun unregisterRenderer(key: String) {
        // Entries stay in the map. They are only reset, and the renderer under key is left
        // untouched.
        pageRenderers.filterKeys { it != key }.values.forEach { it.stop() }
    }

    /** Route a key event to the shortcut dispatcher. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        ShortcutMatcher.matchKeyAction(library, event)?.let { action ->
            return event.type != KeyEventType.KeyDown || handleNavigation(action)
        }

        val scope = ShortcutArea.reader
        // With no handler, playback counts as stopped.
        val playing = currentKeyHandler()?.playing?.invoke() ?: false
        val (binding, action) = event.resolveShortcut(scope, playing) ?: return false
        val c = event.key.toShortcutKey()
        return dispatchAction(binding, action, c)
    }

    fun handleNavigation(action: PageTurnerWay): Boolean {
        val handler = currentKeyHandler()?.takeUnless { dialogOpen(it) }
        return handler?.act?.invoke(
            if (action == PageTurnerWay.forward) ShortcutAction.nextPage else ShortcutAction.previousPage,
            null
        ) ?: false
    }

    /** Key handler of the selected book, or of the first book when none is selected. */
    fun currentKeyHandler(): ActionMenuItem? {
        // Falls back to the first book when nothing is selected. Null when there are no books.
        val key = reader.selectedPage ?: books.firstOrNull()?.book?.key
        return key?.let { keyHandlers[it] }
    }

    fun dispatchAction(binding: ShortcutBinding, action: Int?, c: ShortcutKey?): Boolean {
        val provider = currentKeyHandler()
        return when (binding.action) {
            ShortcutAction.closeBook -> {
                // With W, the handler's own close and dialog checks are skipped. Otherwise the
                // handler may consume the close, or an open dialog leaves the event unhandled.
                if (c != ShortcutKey.W && (provider?.act?.invoke(binding.action, null) ?: false)) {
                    return true
                }
                if (c != ShortcutKey.W && dialogOpen(provider)) {
                    return false
                }
                if (provider?.closing?.invoke() ?: false) return true

                val key = reader.selectedPage
                // With two books and a selection, only the selected book closes. Otherwise the
                // whole session closes.
                if (books.size == 2 && key != null) {
                    closeBook(key)
                } else {
                    library.closeSession()
                }
                true
            }

            ShortcutAction.closeBoth -> {
                library.closeSession()
                true
            }

            ShortcutAction.nextBook,
            ShortcutAction.previousBook -> {
                // Switching books applies only with exactly two books. Otherwise the event is left
                // unhandled.
                if (books.size == 2) {
                    reader.advanceToUnread()
                    true
                } else {
                    false
                }
            }

            ShortcutAction.shortcuts -> {
                library.setActive(true)
                true
            }

            else -> provider?.takeUnless { dialogOpen(it) }?.act?.invoke(
                if (c != null) binding.action.swapPageDirection(c, provider.reversed.invoke()) else binding.action,
                action
            ) ?: false
        }
    }

    /**
     * Whether a dialog or menu over the books has the keys, which then go to it and not to the book: the book's own,
     * the session's (the book picker, the pair's error) and the window's (Keyboard Shortcuts, a message, support asked
     * for, notes to import).
     */
    private fun dialogOpen(provider: ActionMenuItem?) = provider?.dialog?.invoke() == true || menusOpen > 0 || busy || errorText != null ||
        library.isShortcutsOpen || library.errorText != null || library.lockedFeature != null || library.deferredReader != null

    /** The controller of the books' layout, as the pair views name it. */
    val controller: PairController get() = reader

    /** Counts the changes of the books' layout; reading it ties a view to them. */
    val revision: Int get() = currentPage

    /** Whether the picker of a book to read beside is open. */
    val isBusy: Boolean get() = busy

    fun openBookPicker(open: Boolean) {
        busy = open
    }

    /** Shows [message] as the session's error; null takes it away. */
    fun selectPair(message: String?) {
        errorText = message
    }

    /** Closes the picker of a book to read beside when [active] is false. */
    fun setActive(active: Boolean) {
        if (!active) busy = false
    }

    /** Clears the session's messages and closes the picker. */
    fun reset() {
        errorText = null
        progressText = null
        busy = false
    }

    /**
     * Opens [second] beside [first]. When the two are in languages whose translation model is not
     * on the computer yet, the offer is put in [pending] instead and nothing opens.
     */
    suspend fun openBooks(first: BookRecord, second: BookRecord, pending: MutableState<Pair<BookRecord, String>?>) {
        BookPairLoader(this, first, second, onNoMatch = {}, pendingState = pending).invoke(scope)
    }

    fun dispose() {
        // State is published before this session's scope is cancelled.
        reader.publishState()
        scope.cancel()
        // The cache flush is deferred to application stop. The cache runs on library.scope, not
        // the scope cancelled here.
        library.addStopListener { parallelCache.flush() }
    }
}

/** While [open], a menu or dialog over the books is counted in [ReaderSession.menusOpen], the pair's menus among them. */
@Composable
internal fun MenuOpenOverBooks(open: Boolean, session: ReaderSession? = LocalAppState.current.readerSession) {
    if (open && session != null) DisposableEffect(session) { session.menusOpen++; onDispose { session.menusOpen-- } }
}

/** A book's read-aloud controller, as the session keeps one per open book. */
typealias BookEntry = ReadAloudCursor

/** The reader session, as the two-book views name it. */
typealias ParallelSession = ReaderSession

/** The reader session, as the divider names it. */
typealias ParallelReaderState = ReaderSession

/** The reader session, as the languages bar names it. */
typealias ReaderSessionState = ReaderSession

/** The reader session, as the read-beside picker names it. */
typealias ReadBesideState = ReaderSession
