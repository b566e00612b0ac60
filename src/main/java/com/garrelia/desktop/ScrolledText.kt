package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.garrelia.core.epub.Book
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.media.ReadAlongCenter
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NotePreferences
import com.garrelia.core.reader.ChapterPlace
import com.garrelia.core.reader.FlowMark
import com.garrelia.core.reader.PageLayout
import com.garrelia.core.reader.PageNavigator
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.RefreshHints
import com.garrelia.core.reader.ScreenBox
import com.garrelia.core.reader.SpokenPiece
import com.garrelia.core.readers.ReadingPositionTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.sign
import androidx.compose.material3.Text

/** The frame the scrolled text keeps its margins by, as the list's paragraphs name it. */
internal typealias FlowStyle = PageFrame

/** The pages of the chapter shown, which the scrolled list keeps in step with. */
internal typealias ReaderPager = ReaderPagerState

/** The selection that may cross the paragraphs of the list. */
typealias SelectionHook = GestureBinder

/** Reading aloud as the scrolled list starts it and takes it back ([speakFromIndex]). */
typealias ReadAloudEngine = ReadAloudController

/** Reading aloud, as the list's delayed start and state sync name it. */
typealias DisplayState = ReadAloudController

/** Whether read-along (an audiobook heard with its text) is on. */
internal val LibraryController.isReadAlongEnabled: Boolean get() = readAlongCenter.enabled.value

/** The text at [index] of the list is laid out ([ready]): reading aloud may go on into it. */
internal fun PageLayout.update(index: Int, ready: Boolean) = setReady(ready && index >= 0)

internal fun readMediaState(state: MutableState<PageTextCache?>): PageTextCache? = state.value

internal fun setMedia(state: MutableState<PageTextCache?>, value: PageTextCache?) {
    state.value = value
}

internal fun readMedia(state: State<PageTextCache?>): PageTextCache? = state.value

internal fun isReadAloud(state: MutableState<Boolean>): Boolean = state.value

internal fun setReadAloud(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads [session]'s book aloud through [engine] from [offset] of [chapter], speaking when
 * [playing], with the sleep timer [controller] holds for it; [positionState] and [playingState]
 * keep the chapter and whether it speaks.
 */
internal fun speakFromIndex(
    controller: BookEntry,
    library: LibraryController,
    scope: CoroutineScope,
    media: State<PageTextCache?>,
    positionState: MutableState<Int?>,
    playingState: MutableState<Boolean>,
    engine: ReadAloudEngine,
    session: BookSession,
    chapter: Int,
    playing: Boolean,
    offset: Int?,
) {
    positionState.value = chapter
    playingState.value = playing
    val timer = controller.pendingResumeValue
    engine.add(session.book, session.file, session.localFile, chapter, offset, playing, timer?.first, timer?.second ?: false)
}

/**
 * Reads on aloud from the first words in view of the scrolled list ([lazyListState]) of the chapter
 * [chapterState] holds, as [bookEntry] was reading (speaking or not); [navigator] forgets the page
 * it was following.
 */
internal fun refreshReader(
    navigator: PageNavigator,
    readerSession: State<ReaderSessionEntry?>,
    pageTextRead: State<PageTextCache?>,
    markupLoader: MarkupLoader,
    lazyListState: LazyListState,
    readAlongState: State<Boolean>,
    bookEntry: BookEntry,
    appState: AppState,
    scope: CoroutineScope,
    chapterState: MutableState<Int?>,
    readAloudState: MutableState<Boolean>,
    displayState: DisplayState,
    bookSession: BookSession,
) {
    val chapter = chapterState.value ?: return
    navigator.reset()
    markupLoader.page = lazyListState.firstVisibleItemIndex
    // A paragraph's key is where it starts in the chapter's text; other blocks' keys are negative.
    val offset = lazyListState.layoutInfo.visibleItemsInfo.firstNotNullOfOrNull { (it.key as? Int)?.takeIf { start -> start >= 0 } }
    speakFromIndex(bookEntry, appState, scope, pageTextRead, chapterState, readAloudState, displayState, bookSession, chapter, bookEntry.isSpeaking, offset)
}

/** The index of the first block in view, kept in [annotationState]; -1 before the chapter is laid out. */
internal fun findReaderAnnotation(readerBinder: ReaderBinder, pageCache: PageItemsCache, annotationState: MutableState<Int>): Int {
    annotationState.value = if (pageCache.document == null) -1 else readerBinder.getRange()?.first ?: -1
    return annotationState.value
}

/**
 * Scrolls the list of a chapter's blocks to one of them, and says whether the piece read aloud
 * shows in it ([findSelectionRect] in the list's box that [viewer] keeps, in [settings]' look).
 */
internal class PageScroller(private val listState: LazyListState, private val viewer: FlowPageStyle, private val settings: ReadingSettings) {
    private val unready = derivedStateOf { listState.layoutInfo.totalItemsCount == 0 }

    suspend fun scrollTo(index: Int) = listState.animateScrollToItem(index)

    fun shows(book: BookEntry, items: List<AnnotationItem>): Boolean = findSelectionRect(book, viewer, settings, unready, listState, items) != null
}

/**
 * While [book] reads aloud in the chapter shown, the list follows the voice: when the block spoken
 * ([pendingPageState]) is out of view, [pageScroller] brings it in. One follow runs at a time
 * ([jobs]); nothing runs before the list is laid out ([readyFlag]).
 */
internal fun annotationsTask(
    book: BookEntry,
    readerBinder: ReaderBinder,
    pageScroller: PageScroller,
    pageCache: PageItemsCache,
    items: List<AnnotationItem>,
    itemsState: State<Pair<Int, List<AnnotationItem>>>,
    jobs: Array<Job>,
    listState: LazyListState,
    scrollTracker: LazyListScrollTracker,
    scope: CoroutineScope,
    readyFlag: State<Boolean>,
    annotationState: MutableState<Int>,
    pendingPageState: MutableState<Int>,
    textLayouts: HashMap<Int, TextLayoutResult>,
) {
    jobs[0].cancel()
    val spoken = book.currentChapter ?: return
    if (!readyFlag.value || book.chapterIndex != pageCache.document?.chapter || itemsState.value.first != readerBinder.chapter) return
    val index = items.indexOfLast { (it as? TextBlock.Words)?.places?.firstOrNull()?.let { start -> start <= spoken.offset } == true }
    if (index < 0) return
    pendingPageState.value = index
    if (!pageScroller.shows(book, items)) {
        jobs[0] = scope.launch { pageScroller.scrollTo(index) }
    }
    textLayouts.keys.retainAll { it in listState.layoutInfo.visibleItemsInfo.map { item -> item.index } }
    annotationState.value = index
}

/** A picture of the book in the scrolled list: as wide as it is, at most the column's width. */
@Composable
internal fun showPageItem(book: Book, picture: TextBlock.Picture) {
    val (width, height) = imageSizeOf(book, picture.path) ?: return
    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxWidth()) {
        val shown = minOf(width.toFloat(), constraints.maxWidth.toFloat())
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            FlowPicture(book, picture, shown, shown * height / width.coerceAtLeast(1), Modifier)
        }
    }
}

/** The words of a block as the list shows them: sizes in the text are relative (em), so they follow the page's size as they are. */
internal fun scaleAnnotatedText(text: AnnotatedString, theme: NoteTheme): AnnotatedString = text

/** Note cards in the scrolled list. */
internal object NoteTextRenderer {
    /** [note]'s card in the look [highlights] gives it; [callback] opens the note by its id. */
    @Composable
    fun renderNoteCard(note: PageNote, highlights: Map<String, NoteStyle>, theme: NoteTheme, fontSize: Double, modifier: Modifier, callback: (String) -> Unit) =
        PageNoteCard(note, highlights, theme, fontSize, modifier, open = callback)
}

/**
 * One paragraph of the scrolled list ([LazyItemRenderer]): [block] in [style], its notes' [marks]
 * ([notesList]) in their looks ([highlights]), the piece read aloud ([chapter]) marked, words chosen
 * highlighted or noted in chapter [text2] (a new note opens in [state13]), and translated, looked
 * up, explained, read aloud or played from as in pages ([selectionHook]); [spans] are the chapter's
 * notes. The other values are the list's own states, handed on unread.
 */
@Composable
internal fun renderParagraph(
    theme: NoteTheme,
    notePreferences: NotePreferences,
    entry: PlaylistEntry,
    chapter: SpokenPiece?,
    flowStyle: FlowStyle,
    controller: LibraryController,
    session: BookSession,
    notesList: List<FlowMark>,
    state1: MutableState<Int?>,
    state2: MutableState<Int?>,
    binder: ReaderBinder,
    state3: State<Boolean?>,
    pager: ReaderPager,
    list3: List<*>,
    listState: LazyListState,
    state4: MutableState<Int?>,
    center: ReadAlongCenter,
    state5: MutableState<Boolean?>,
    flag: Boolean,
    text: String,
    book: Book,
    state6: MutableState<Boolean?>,
    state7: MutableState<Boolean?>,
    format: BookFormat,
    text2: String,
    state8: State<*>,
    flag2: Boolean,
    scope: CoroutineScope,
    list4: List<*>,
    highlights: Map<String, NoteStyle>,
    spans: List<ReadingNote>,
    selectionHook: SelectionHook,
    state9: MutableState<*>,
    state10: MutableState<Boolean?>,
    map2: HashMap<Int?, Int?>,
    state11: State<*>,
    state12: State<String?>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state13: MutableState<ReadingNote?>,
    state17: MutableState<*>,
    state18: MutableState<*>,
    block: TextBlock.Words,
    style: TextStyle,
    modifier: Modifier,
) {
    val lastLook = notePreferences.noteStyle
    fun startOf(range: IntRange) = HtmlTextParser.sourceSpan(block, range.first, range.last + 1)?.first
    fun wordsOf(range: IntRange) = Hyphenator.stripSoftHyphens(block.text.text.substring(range.first, range.last + 1))
    MarkedWords(
        block = block,
        style = style,
        align = TextStyleFactory.textAlignFor(block, theme.justified),
        modifier = modifier,
        marks = notesList,
        looks = highlights,
        pageInk = theme.text,
        lastLook = lastLook,
        spoken = chapter,
        onMark = { range, colour, withNote ->
            val span = HtmlTextParser.sourceSpan(block, range.first, range.last + 1) ?: return@MarkedWords
            val quote = Hyphenator.stripSoftHyphens(block.text.text.substring(range.first, range.last + 1))
            val note = newHighlight(session.book.key, format, text2, span.first, span.second, quote, lastLook, colour)
            controller.addNote(note)
            if (withNote) state13.value = note
        },
        onOpen = { id -> state13.value = spans.firstOrNull { it.id == id } },
        actions = SelectionCallbacks(
            translate = { range -> selectionHook.onTranslate(wordsOf(range), startOf(range)) },
            lookUp = { words -> selectionHook.onLookUp(words) },
            translateText = { words -> selectionHook.onTranslate(words, null) },
            explain = selectionHook.onExplain?.let { ask -> { range -> startOf(range)?.let { ask(it, wordsOf(range)) } } },
            readAloud = selectionHook.onReadAloud?.let { start -> { range -> startOf(range)?.let(start) } },
            play = selectionHook.onPlay?.let { start -> { range -> startOf(range)?.let(start) } },
        ),
        span = selectionHook,
        linkInk = theme.accent,
    )
}

/**
 * The chapter shown as one scrolled list of its blocks (the Scroll page-turn style): the pages of
 * [controller] follow the first block in view, so the page bar and the contents go where they go
 * in pages, and the list is brought to a page chosen elsewhere. The place is kept by the block in
 * view ([ProgressIndexCollector]) once [tracker] sees a real move. While the book is
 * read aloud, the list follows the voice ([annotationReload]); the voice is taken over by the list
 * when it opens ([AdvanceToNextMatch]), starts again from the words in view a moment after
 * ([ReadAloudDelayedStartContinuation]), and again at its place when the text changes
 * ([ReaderStateSyncContinuation]).
 */
@Composable
internal fun ScrolledText(
    app: AppState,
    pane: BookSession,
    entry: CommandEntry?,
    book: Book,
    controller: ReaderController,
    layout: ChapterRef,
    frame: PageFrame,
    theme: NoteTheme,
    marks: List<FlowMark>,
    looks: Map<String, NoteStyle>,
    notes: List<ReadingNote>,
    format: BookFormat,
    chapterPath: String,
    language: String,
    spoken: SpokenPiece?,
    selection: TextSelectionState,
    editing: MutableState<ReadingNote?>,
    listState: LazyListState,
    tracker: ReadingPositionTracker,
    sent: Ref.ObjectRef<ScrollCommand?>,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val tts = app.readAloud.tts
    val items = layout.blocks
    val itemsState = remember { mutableStateOf(layout.chapter to items) }
    itemsState.value = layout.chapter to items
    val readyFlag = remember { derivedStateOf { listState.layoutInfo.totalItemsCount > 0 } }
    val annotationState = remember { mutableIntStateOf(-1) }
    val pendingPageState = remember { mutableIntStateOf(-1) }
    val chapterState = remember { mutableStateOf<Int?>(layout.chapter) }
    val readAloudState = remember { mutableStateOf(tts.isSpeaking) }
    val readAlongState = remember { mutableStateOf(app.isReadAlongEnabled) }
    val pageTextState = remember { mutableStateOf(app.readAloud.pages) }
    val pageTextRead = remember { derivedStateOf { app.readAloud.pages } }
    val readerSession = remember(entry) { mutableStateOf(entry) }
    val navigator = remember { PageNavigator() }
    val markupLoader = remember { MarkupLoader(controller.page) }
    val scrollTracker = remember { LazyListScrollTracker() }
    val settings = app.preferences.bookSettings[pane.book.key] ?: app.preferences.readingSettings
    // The list's box, and the other book of a linked pair following the passage at the list's top
    // (where the first block in view starts); the block the pair last sent the list to ([sent]: the
    // one holding its passage, else its page's first) is not reported back, nor the chapter's end
    // the list stopped at short of it.
    val viewer = remember { FlowPageStyle() }
    viewer.settings = ScreenBox(frame.left.toDouble(), frame.top.toDouble(), frame.contentWidth.toDouble(), frame.contentHeight.toDouble())
    fun sentBlock(command: ScrollCommand? = sent.element) = command?.takeIf { it.chapter == layout.chapter }?.let { to ->
        (to as? ScrollCommand.Offset)?.let { layout.findBlockOffset(it.offset).first }
            ?: layout.pages.getOrNull(controller.pager.alignToPage(controller.pager.gestureTargetPage(layout, to)))?.firstOrNull()?.block
    }
    // The block a move brings in on the page it chose: the pair's passage, else the words a search, a note or a link went to.
    fun chosenBlock() = (sent.element ?: controller.asked)?.takeIf { controller.pager.alignToPage(controller.pager.gestureTargetPage(layout, it)) == controller.page }?.let { sentBlock(it) }
    viewer.onNavigate = { place ->
        if (sentBlock().let { it != listState.firstVisibleItemIndex && (it == null || it < listState.firstVisibleItemIndex || listState.canScrollForward) }) {
            sent.element = null
            entry?.controller?.reader?.reportPlace(pane.book.key, place, (items.getOrNull(listState.firstVisibleItemIndex) as? TextBlock.Words)?.places?.firstOrNull { it >= 0 })
        }
    }
    val scroller = remember(listState, settings) { PageScroller(listState, viewer, settings) }
    val lastPage = remember { Ref.ObjectRef<Pair<Int?, Int>?>() }
    val jobs = remember { arrayOf<Job>(Job()) }
    val textLayouts = remember { HashMap<Int, TextLayoutResult>() }
    // Whether the list keeps to the voice, and the chapter's path: the paragraphs hand these on unread.
    val following = remember { mutableStateOf<Boolean?>(true) }
    val chapterText = remember { mutableStateOf<String?>(chapterPath) }
    chapterState.value = layout.chapter

    // The page holding the first block in view, so that the place is shown as in pages.
    val synced = remember(layout) { Ref.IntRef().apply { element = controller.page } }
    // Whether the list has been put at its place: a new layout (the bars shown or hidden, another
    // font) keeps the paragraph at the top at the top, and the pages follow it.
    val placed = remember(listState) { Ref.BooleanRef() }
    // A new width (the pane left alone, the window widened) keeps the block at the top at the top, from its start.
    val width = remember(listState) { Ref.IntRef().apply { element = frame.width } }
    if (width.element != frame.width) {
        width.element = frame.width
        Snapshot.withoutReadObservation { listState.requestScrollToItem(listState.firstVisibleItemIndex) }
    }
    LaunchedEffect(layout) {
        // The list opens at the page the reader is at: at the block a move chose, else the block the place was
        // kept by, when it is on that page.
        if (!placed.element) {
            val kept = app.getReadingPlace(pane.book, pane.file)?.takeIf { it.chapter == layout.chapter }?.item
                ?.takeIf { layout.findPageIndex(it) in synced.element until synced.element + controller.pager.pageSize }
            (chosenBlock() ?: kept ?: layout.pages.getOrNull(synced.element)?.firstOrNull()?.block)?.let { listState.scrollToItem(it) }
            controller.asked = null
            // Opened alone, the list tells the pair the passage at its top, as a page shown does (nothing is
            // written), so a book opened beside it comes there.
            if (entry?.isPaired == false) viewer.onNavigate(ChapterPlace(layout.chapter, maxOf(controller.spineSize, 1), if (items.isEmpty()) 0.0 else listState.firstVisibleItemIndex.toDouble() / items.size))
        }
        placed.element = true
        snapshotFlow { listState.firstVisibleItemIndex }.collect { index ->
            val page = layout.findPageIndex(index)
            val moved = page != controller.pager.pageIndex
            synced.element = page
            if (moved) controller.pager.pageIndex = page
            annotationReload(moved, tts, scrollTracker, listState, controller.pager, controller, lastPage, annotationState, scroller, items, itemsState, jobs, scope, readyFlag, pendingPageState, textLayouts)
        }
    }
    // The place kept is the block in view, written back only on a real move while nothing covers the list;
    // the list stopped at the chapter's end short of the block kept (a wider pane, a smaller font) has not moved.
    LaunchedEffect(layout) {
        snapshotFlow { listState.firstVisibleItemIndex }
            .filter { index ->
                items.isNotEmpty() && controller.isNotesVisible && !controller.isMoving &&
                    (listState.canScrollForward || (app.getReadingPlace(pane.book, pane.file)?.takeIf { it.chapter == layout.chapter }?.item ?: 0) <= index) &&
                    tracker.advance(layout.chapter, index.toDouble() / items.size, System.currentTimeMillis())
            }
            .collect(ProgressIndexCollector(items, app, pane, controller.spineSize, viewer, mutableIntStateOf(layout.chapter)))
    }
    // A page chosen elsewhere (the page bar) brings its first block in; the words a search, a note or the contents
    // chose, and a passage the pair sends the list to (on the page in view too), bring in their own block. A page of a
    // new layout (the pane left alone, twice as wide) is not a page of this one, whose list keeps its place.
    LaunchedEffect(layout, controller.page, entry?.state) {
        val to = chosenBlock()
        if (controller.layout === layout) controller.asked = null
        if (controller.layout !== layout || controller.page == synced.element && (to == null || to == listState.firstVisibleItemIndex)) return@LaunchedEffect
        synced.element = controller.page
        (to ?: layout.pages.getOrNull(controller.page)?.firstOrNull()?.block)?.let { listState.scrollToItem(it) }
    }
    // The voice: taken over by the list, restarted from the words in view when a chapter opens (not when it is laid out
    // again, as when the read-aloud bar shows), restarted where it is when the text changes.
    LaunchedEffect(Unit) {
        AdvanceToNextMatch(entry, app, pane, tts, navigator, pageTextRead, scope, chapterState, readAloudState, app.readAloud).run()
    }
    LaunchedEffect(layout.chapter) {
        ReadAloudDelayedStartContinuation(
            tts, navigator, readerSession, pageTextRead, markupLoader, listState, readAlongState, app, scope, chapterState, readAloudState, app.readAloud, pane,
        ).run()
    }
    LaunchedEffect(pageTextRead.value, app.isReadAlongEnabled) {
        ReaderStateSyncContinuation(app, tts, pageTextState, pageTextRead, readAlongState, scope, chapterState, readAloudState, app.readAloud, pane).run()
    }

    // The slots the paragraphs read are named in [renderParagraph]; the list's other states fill the rest.
    val renderer = LazyItemRenderer(
        items, theme, book, looks, settings, notes, app, pane, format,
        app.notePreferences, tts, spoken, frame, marks, chapterState, chapterState, controller, readyFlag, controller.pager, items, listState,
        chapterState, app.readAlongCenter, following, selection.selection != null, language, following, following, chapterPath, readyFlag, frame.two, scope,
        marks, selection, chapterText, following, HashMap(), readyFlag, chapterText, editing, following, chapterText, chapterText, chapterText, chapterText,
    )
    // Pulled on past the chapter's end (or its start) by the wheel, the list goes into the next
    // chapter (or the one before) when the pull, let go of, has passed the mark; a notch pulls 20 dp.
    var pulled by remember(layout) { mutableFloatStateOf(0f) }
    var pulling by remember(layout) { mutableStateOf(false) }
    val wheel = rememberUpdatedState<(Float) -> Unit> { notches ->
        if (notches > 0 && !listState.canScrollForward && layout.chapter + 1 < controller.spineSize ||
            notches < 0 && !listState.canScrollBackward && layout.chapter > 0
        ) {
            pulled = (if (pulled * notches < 0) 0f else pulled) + notches * 20f
            pulling = true
        }
    }
    LaunchedEffect(pulled) {
        if (pulled == 0f) return@LaunchedEffect
        // Let go of once the wheel rests a moment.
        delay(400)
        pulling = false
        if (RefreshHints.isReadyToRelease(abs(pulled))) {
            controller.goTo(if (pulled > 0) ScrollCommand.Start(layout.chapter + 1) else ScrollCommand.End(layout.chapter - 1))
        } else {
            delay(600)
            pulled = 0f
        }
    }
    val atEdge = if (pulled > 0) !listState.canScrollForward else !listState.canScrollBackward
    val hint = RefreshHints.getRefreshHint(sign(pulled).toInt(), abs(pulled), pulling, atEdge, false)
    Box(Modifier.fillMaxSize()) {
        // The list ends above the bars at the foot, as a page does, so that they cover no line.
        LazyColumn(
            Modifier.fillMaxSize().padding(bottom = with(density) { frame.bottom.toDp() })
                .pointerInput(Unit) { awaitPointerEventScope { with(ScrollWheelHandler(wheel)) { runPointerScroll() } } },
            state = listState,
            contentPadding = with(density) {
                PaddingValues(start = frame.left.toDp(), end = frame.right.toDp(), top = frame.top.toDp())
            },
        ) {
            items(items.size, key = { index -> (items[index] as? TextBlock.Words)?.places?.firstOrNull() ?: -(index + 1) }) { index ->
                renderer.renderItem(this, index)
            }
        }
        // The pull's hint, at the end pulled past, clearer as the pull goes on.
        if (hint != null) Text(
            hint,
            modifier = Modifier.align(if (pulled > 0) Alignment.BottomCenter else Alignment.TopCenter)
                .padding(with(density) { PaddingValues(top = frame.top.toDp(), bottom = frame.bottom.toDp()) })
                .alpha(RefreshHints.pullProgress(abs(pulled)))
                .background(barBackground(theme.text), RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = theme.text,
        )
    }
}
