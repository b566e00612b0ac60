package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.SideEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.garrelia.core.reader.SpokenLook
import com.garrelia.core.reader.SpokenPiece
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.Link
import com.garrelia.core.epub.LinkResolver
import com.garrelia.core.reader.TapZones
import com.garrelia.core.home.Vocabulary
import com.garrelia.core.home.VocabularyWord
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ShortcutAction
import com.garrelia.core.model.toNoteAppearance
import com.garrelia.core.model.withRange
import com.garrelia.core.notes.NoteAnchors
import com.garrelia.core.media.ReadPosition
import com.garrelia.core.epub.CssBuilder
import com.garrelia.core.epub.PageLayout
import com.garrelia.core.readers.ClubCopyKey
import com.garrelia.core.readers.ClubPostCodec
import com.garrelia.core.epub.PagePositionMap
import com.garrelia.core.home.ReadingPace
import com.garrelia.core.reader.ChapterPlace
import com.garrelia.core.reader.FlowMark
import com.garrelia.core.reader.PacePlace
import com.garrelia.core.reader.PageLabelFormatter
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTimeFormatter
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.material3.Text

/**
 * One pane of the reader session: a PDF, comic or DjVu file is shown page by page as pictures,
 * every other book is laid out in the app's own pages ([FlowReader]).
 */
@Composable
fun BookPaneView(pane: BookPane) {
    val format = pane.file.format
    if (format != null && isRenderable(format)) {
        PagesReader(pane)
    } else {
        FlowReader(pane)
    }
}

/**
 * A reflowable book laid out in pages: the text of one chapter at a time, parsed from its HTML
 * ([HtmlTextParser]), hyphenated ([Hyphenator]), with the notes put in ([NoteSpanFactory]), cut
 * into pages ([TextLayoutRunner], [TextFlowLayout]) and drawn block by block ([MarkedWords]).
 *
 * Pages turn ([EngineController.turnPage]) by a tap near either side (Settings › Tap to Turn
 * Pages), the mouse wheel, the arrow and page keys and the page bar. Selected words can be highlighted, noted, copied and looked up;
 * the contents, the search in the book and the reading settings open from the top bar. The place
 * is saved as it changes, and the book opens there again.
 */
@Composable
internal fun FlowReader(pane: BookPane) {
    val app = LocalAppState.current
    val entry = LocalParallelState.current
    val session = entry?.controller
    val record = pane.book
    val format = pane.file.format ?: BookFormat.epub
    val density = LocalDensity.current
    val fontResolver = LocalFontFamilyResolver.current
    val layoutDirection = LocalLayoutDirection.current
    val scope = rememberCoroutineScope()

    // The book is opened off the main thread; a file that cannot be read gives a message.
    val opened by produceState<Result<Book>?>(null, pane.localFile) {
        value = withContext(Dispatchers.IO) {
            runCatching { app.openReader(pane) ?: error(Localizer.localize("“%1\$@” could not be opened.", record.title)) }
        }
    }
    val book = opened?.getOrNull()

    // The place: a place the book was opened at (a saved word's) wins over the place it was left at.
    val controller = remember(book) {
        book?.let { b ->
            val opening = pane.chapterPath?.let { b.spineIndexOf(it) }
            val saved = app.getReadingPlace(record, pane.file)?.takeIf { opening == null }
            ReaderController(
                b,
                when {
                    opening != null -> ScrollCommand.Offset(opening, pane.offset ?: 0)
                    saved != null -> ScrollCommand.Place(saved.chapter, saved.item, saved.scroll)
                    else -> ScrollCommand.Start(0)
                },
            )
        }
    }
    DisposableEffect(controller) { ReaderDisposer(controller) }
    // Opening the book writes nothing back: only a real move is saved.
    val tracker = remember(controller) { placeTracker(app, record) }
    // The reading time up to the book's closing counts too.
    DisposableEffect(pane) { ReaderCacheDisposeEffect(app, pane) }

    val settings: ReadingSettings = app.preferences.bookSettings[record.key] ?: app.preferences.readingSettings
    val currentSettings = rememberUpdatedState(settings)
    val theme = rememberPageStyle(settings, isSystemInDarkTheme(), record.languages)
    val language = remember(book) { Hyphenator.languageFor(book, record, "en") }
    val engine = remember(controller) { controller?.let { EngineController(it, scope) { currentSettings.value } } }
    val chapter = controller?.chapter ?: 0
    val spineSize = controller?.spineSize ?: 0
    // The text length of each chapter, for the place in the whole book and the time left; each
    // chapter laid out gives it its real page count ([ReadingProgressCollector]).
    val positions by produceState<PagePositionMap?>(null, book) {
        val b = book ?: return@produceState
        value = withContext(Dispatchers.IO) { MapChapterIndices(b).runSuspend(this) }
    }
    val positionsCounted = remember(positions) { mutableStateOf(0) }
    val paceKind = remember(record.languages) { ReadingPace.Kind.fromLanguage(record.languages.firstOrNull()) }
    val secondsFor: (Double) -> Double? = { units -> app.paceTracker.estimate(units, record.key, paceKind) }

    // The open dialogs and panels.
    var controlsShown by remember { mutableStateOf(true) }
    val moreOpen = remember { mutableStateOf(false) }
    val exportOpen = remember { mutableStateOf(false) }
    var contentsOpen by remember { mutableStateOf(false) }
    var searchOpen by remember { mutableStateOf(false) }
    var themesOpen by remember { mutableStateOf(false) }
    var notesOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<NoteEdit?>(null) }
    // A note the scrolled list opens.
    val listEditing = remember { mutableStateOf<ReadingNote?>(null) }
    listEditing.value?.let { note ->
        editing = NoteEdit(note)
        listEditing.value = null
    }
    var flash by remember { mutableStateOf<SpokenPiece?>(null) }
    var lettingGo by remember { mutableIntStateOf(0) }
    var helping by remember { mutableStateOf<NoteRequest?>(null) }
    var translating by remember { mutableStateOf<VocabularyWord?>(null) }
    // Page turns and places count only while nothing covers the pages.
    val covered = contentsOpen || notesOpen || searchOpen || themesOpen || editing != null || helping != null || translating != null
    SideEffect { controller?.isNotesVisible = !covered }

    // The chapter's notes as marks, and their looks.
    // With them, the notes the other members of a club reading this book together wrote in it,
    // fetched as it opens, once this reader's own have gone to the club.
    LaunchedEffect(record.key) {
        app.clubReading.readersSession.uploadNotes(ClubCopyKey(record.key, format), record.title, record.authors)
        app.clubReading.readersSession.syncNotes()
    }
    val bookNotes = remember(app.notes, record.key, format, app.clubReading.refreshCount) { app.getNotes(record.key, format) + app.clubReading.getNotes(record, format) }
    val path = book?.spine?.getOrNull(chapter)?.path
    val marks = remember(bookNotes, path) {
        if (path == null) emptyList() else FlowMark.fromNotes(path, bookNotes, app.notePreferences.showsAuthors)
    }
    val looks = remember(bookNotes) { bookNotes.mapNotNull { n -> n.toNoteAppearance()?.let { n.id to it } }.toMap() }
    // Notes follow their quoted words when the chapter's text has shifted under them.
    LaunchedEffect(book, chapter, bookNotes) {
        val b = book ?: return@LaunchedEffect
        val chapterPath = path ?: return@LaunchedEffect
        val chapterNotes = bookNotes.filter { it.chapterPath.equals(chapterPath, ignoreCase = true) }
        if (chapterNotes.isEmpty()) return@LaunchedEffect
        val moved = withContext(Dispatchers.Default) {
            NoteAnchors.applyMoves(SearchNotesLambda(chapterNotes, HtmlTextParser.textAt(b, chapter)).runSearch(this), chapterNotes)
        }
        app.saveNotes(moved)
    }
    val lastLook = app.notePreferences.noteStyle

    // The chapter's blocks, parsed and hyphenated once per chapter.
    val parsedAt by produceState<Pair<Int, List<TextBlock>>?>(null, book, chapter, settings.justified, language) {
        value = null
        val b = book ?: return@produceState
        value = chapter to withContext(Dispatchers.Default) {
            Hyphenator.hyphenateBlocks(HtmlTextParser.parseBlockAt(b, chapter), language, settings.justified)
        }
    }
    // The blocks of the chapter before are not laid out as the one gone to (the pane resized as it goes).
    val parsed = parsedAt?.takeIf { it.first == chapter }?.second
    // The notes go into the text: markers, inline notes and note cards.
    val blocks = remember(parsed, marks, theme) {
        parsed?.let { base ->
            NoteSpanFactory.insertNotes(
                base, marks, app.notePreferences.placement,
                inlineStyleOf = { m -> SpanStyle(color = m.resolvedStyle.inkOnPage(theme.text), fontStyle = FontStyle.Italic) },
                backlinkStyleOf = { SpanStyle(color = theme.accent, fontSize = 0.8.em) },
            )
        }
    }

    // The Scroll style shows the chapter as one list; a turn moves it a screen, past its ends to
    // the next or the previous chapter.
    val scrolled = !settings.pageTurn.isPaged
    val listState = remember(chapter) { LazyListState() }
    fun turn(steps: Int) {
        lettingGo += 1
        if (!scrolled) {
            engine?.turnPage(steps)
            return
        }
        val screen = listState.layoutInfo.viewportSize.height * 0.9f
        when {
            steps > 0 && !listState.canScrollForward -> if (chapter + 1 < spineSize) controller?.goTo(ScrollCommand.Start(chapter + 1))
            steps < 0 && !listState.canScrollBackward -> if (chapter > 0) controller?.goTo(ScrollCommand.End(chapter - 1))
            steps > 0 -> scope.launch { ScrollListBy(listState, screen).runScroll(this) }
            else -> scope.launch { ScrollListByNegated(listState, screen).runScrollNegated(this) }
        }
    }
    // A lambda, not `::turn`: the compiler keeps a local function's reference from the first
    // composition, whose engine was still null.
    val turnState = rememberUpdatedState { steps: Int -> turn(steps) }
    // Pages that turn by themselves, up to the end of the book; scrolled, the list moves a screen.
    val autoTurner = rememberAutoPageTurner(covered) {
        if (scrolled) (listState.canScrollForward || chapter + 1 < spineSize).also { if (it) turn(1) }
        else controller?.canMove(1) == true && engine?.turnPage(1) == true
    }

    // The recording of this book (or of another version of it), when there is one.
    val audiobook by produceState<Pair<com.garrelia.core.model.BookRecord, com.garrelia.core.model.BookFile>?>(null, record) {
        value = withContext(Dispatchers.IO) { runCatching { app.readAlongCenter.findPairsFor(record).firstOrNull() }.getOrNull() }
    }

    // Reads the book aloud from the page shown (scrolled, from the block at the list's top); the spoken words are marked on the pages below.
    fun readAloudHere() = app.readAloud.add(record, pane.file, pane.localFile, chapter, if (scrolled) listState.layoutInfo.visibleItemsInfo.firstNotNullOfOrNull { (it.key as? Int)?.takeIf { start -> start >= 0 && it.index >= listState.firstVisibleItemIndex } } else controller?.layout?.getRangeForPage(controller.page)?.first, true, null, false)

    // Words chosen in the chapter, as a vocabulary word of this book: [at] is where they start.
    fun wordAt(words: String, at: Int?) = VocabularyWord(
        word = words, language = language, bookId = record.id, bookTitle = record.title, format = format.name, chapterPath = path, rangeStart = at,
        sentence = at?.let { start -> book?.let { Vocabulary.excerptAround(start, words.length, HtmlTextParser.textAt(it, chapter), language) } },
    )

    Column(Modifier.fillMaxSize().background(theme.background)) {
        if (controlsShown) {
            ReaderTopBar(
                title = record.title,
                ink = theme.text,
                close = { if (session != null && session.books.size == 2) session.closeBook(record.key) else app.closeSession() },
                items = listOfNotNull(
                    readerMenuEntry(Localizer.localize("Contents"), Icons.AutoMirrored.Outlined.List, theme.text) { contentsOpen = true },
                    readerMenuEntry(Localizer.localize("Search in the Book"), Icons.Outlined.Search, theme.text) { searchOpen = true },
                    readerMenuEntry(Localizer.localize("New Note"), Icons.Outlined.Edit, theme.text) { editing = NoteEdit(null) },
                    readerMenuEntry(Localizer.localize("Notes & Highlights"), Icons.Outlined.Bookmarks, theme.text) { notesOpen = true },
                    readerMenuEntry(Localizer.localize("Themes and Settings"), Icons.Outlined.Palette, theme.text) { themesOpen = true },
                    exportNotesEntry(app, record, theme.text, exportOpen),
                    readingHelpersEntry(theme.text) { helping = it }.takeIf { app.preferences.readingHelpersOn },
                    readerMenuEntry(Localizer.localize("Import Notes & Highlights…"), Icons.Outlined.FileOpen, theme.text) { scope.launch { LoadHighlightsLambda(app, record).runSuspend() } },
                    audiobook?.let { audiobookEntry(app, pane, it, theme.text) { ReadPosition.WordPosition(chapter, controller?.layout?.getRangeForPage(controller.page)?.first ?: 0) } },
                ),
                menuState = moreOpen,
                trailing = {
                    AutoTurnButton(autoTurner, theme.text)
                    ReadAloudButton(app.readAloud.isReadingAloud(record), theme.text, app.spokenLook(record), { app.setSpokenLook(it, record) },
                        toggle = { if (app.readAloud.isReadingAloud(record)) app.readAloud.stop() else readAloudHere() }, readFromHere = { readAloudHere() })
                    BesideButton(theme.text)
                },
            )
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val widthPx = constraints.maxWidth
            val heightPx = constraints.maxHeight
            // While the page bar shows, the page ends above it.
            val barRoom = if (controlsShown) with(density) { 48.dp.roundToPx() } else 0
            val widthDp = maxWidth.value.toDouble()
            val heightDp = maxHeight.value.toDouble()
            // The text ends above the read-aloud bar too while it shows, in pages as in the scrolled list.
            var aloudRoom by remember { mutableIntStateOf(0) }
            val frame = remember(widthPx, heightPx, settings, barRoom, aloudRoom) {
                flowFrame(widthPx, heightPx, settings, barRoom, widthDp, heightDp).let { it.copy(bottom = maxOf(it.bottom, aloudRoom)) }
            }
            val currentFrame = rememberUpdatedState(frame)
            // The chapter is laid out again when its blocks, the size or the look change.
            LaunchedEffect(controller, blocks, frame, theme) {
                val c = controller ?: return@LaunchedEffect
                val chapterBlocks = blocks ?: return@LaunchedEffect
                c.pager.pageSize = if (frame.two) 2 else 1
                val runner = TextLayoutRunner(
                    c.getBook(), fontResolver, density, layoutDirection, frame, theme, maxWidth = 2f,
                    annotator = { note -> buildNoteText(app, note, looks, settings.fontSize) },
                )
                c.onLaidOut(runner.measureAsync(frame.contentWidth, chapterBlocks, theme, chapter))
            }
            val current = controller?.layout
            val page = controller?.page ?: 0
            LaunchedEffect(controller, positions) {
                val map = positions ?: return@LaunchedEffect
                val c = controller ?: return@LaunchedEffect
                snapshotFlow { c.layout?.let { Triple(it.chapter, Pair<Any?, Int>(currentFrame.value to it.key, c.pager.pageSize), it.pageCount) } }
                    .collect(ReadingProgressCollector(Ref.ObjectRef(), map, positionsCounted))
            }
            // The piece read aloud: marked when it is in this chapter, and the pages follow it; a piece
            // begun on a page before and going on onto the one shown keeps that page.
            val aloud = app.readAloud.takeIf { it.isReadingAloud(record) }?.tts
            // Or the words heard in the audiobook, when the pages follow it.
            val heard = followAudiobook(pane, book, chapter, current?.getRangeForPage(page)) { to, at -> controller?.goTo(ScrollCommand.Offset(to, at)) }
            val said = aloud?.currentChapter?.takeIf { aloud.chapterIndex == chapter } ?: heard
            LaunchedEffect(aloud?.currentChapter, aloud?.chapterIndex) {
                val piece = aloud?.currentChapter ?: return@LaunchedEffect
                val shown = current?.getRangeForPage(page)
                if (aloud.chapterIndex != chapter || shown == null || piece.offset > shown.last || piece.end <= shown.first) controller?.goTo(ScrollCommand.Offset(aloud.chapterIndex, piece.offset))
            }

            // The place is kept as it changes, and the other book of a pair follows it. Scrolled,
            // the list keeps it by the block in view ([ScrolledText]). The page the pair last sent
            // this book to ([sent]) is not reported back, so the other stays where it was turned; nor the
            // page a book opened beside another opens at.
            val sent = remember(controller) { Ref.ObjectRef<ScrollCommand?>().apply { if (session?.books?.size == 2 && !scrolled) element = controller?.pager?.pending } }
            // A new layout of the chapter shown (the pane narrowed or widened, another font, the bars) keeps its passage in view: no move, the place stays
            // and is not reported, so a book that follows does not pull the other back to the page its new layout kept.
            val laidBefore = remember(controller) { Ref.ObjectRef<ChapterRef?>() }
            LaunchedEffect(current, page, scrolled) {
                val laid = current ?: return@LaunchedEffect
                val relaid = laidBefore.element.let { it != null && it !== laid && it.chapter == laid.chapter }
                laidBefore.element = laid
                val c = controller ?: return@LaunchedEffect
                if (c.isMoving || spineSize == 0 || !c.isNotesVisible) return@LaunchedEffect
                val through = page.toDouble() / laid.pageCount
                val map = positions
                val now = System.currentTimeMillis()
                tracker.recordFirstSeen(now)
                if (!scrolled && !relaid && tracker.advance(chapter, through, now)) app.saveReadingPlace(
                    record,
                    ReadingPlace(
                        chapter = chapter,
                        item = c.getRange()?.first ?: 0,
                        fraction = (map?.progressAt(chapter, (page + 1).toDouble() / laid.pageCount)
                            ?: ((chapter + (page + 1).toDouble() / laid.pageCount) / spineSize)).coerceIn(0.0, 1.0),
                        at = now,
                        scroll = through,
                        format = format.name,
                    ),
                )
                if (sent.element?.takeIf { it.chapter == chapter }?.let { c.pager.alignToPage(c.pager.gestureTargetPage(laid, it)) } != page) {
                    sent.element = null
                    if (!scrolled && !relaid) session?.reader?.reportPlace(record.key, ChapterPlace(chapter, spineSize, through), laid.getRangeForPage(page)?.first)
                }
                app.touchSession(record)
                if (map != null) ReadingPaceCollector(true, map, parsed.orEmpty(), app, pane, paceKind).emit(Triple(chapter, page, laid.pageCount))
            }

            // The other book of a linked pair moved: this one follows to the same passage.
            val follow = entry?.state
            LaunchedEffect(follow?.serial, controller) {
                val to = follow ?: return@LaunchedEffect
                val jump = to.jump
                controller?.goTo(
                    (if (jump != null) ScrollCommand.Offset(to.place.chapter, jump.offset)
                    else ScrollCommand.Fraction(to.place.chapter, to.place.through)).also { sent.element = it },
                )
            }

            // The keys the session hands this book: pages, and whether a panel holds the keys.
            if (session != null) {
                DisposableEffect(session, record.key) {
                    session.keyHandlers[record.key] = ActionMenuItem(
                        playing = { contentsOpen },
                        reversed = { currentSettings.value.pageTurnReversed },
                        dialog = { contentsOpen || notesOpen || searchOpen || themesOpen || editing != null || helping != null || translating != null || moreOpen.value || exportOpen.value },
                        act = { action, _ ->
                            when (action) {
                                ShortcutAction.nextPage -> { turnState.value(1); true }
                                ShortcutAction.previousPage -> { turnState.value(-1); true }
                                else -> false
                            }
                        },
                    )
                    onDispose { session.keyHandlers.remove(record.key) }
                }
            }

            // A scrolled list moves with the wheel by itself.
            val wheel = rememberWheel(rememberUpdatedState { steps: Int -> if (!scrolled) turn(steps) })
            val markers = remember { MarkerHandler() }
            val selection = remember(chapter) { TextSelectionState() }
            var lastDown by remember { mutableStateOf(Offset.Zero) }
            var pageOrigin by remember { mutableStateOf(Offset.Zero) }

            // With Tap to Turn Pages on, a tap near either side turns the page; elsewhere, or with
            // it off, a tap shows or hides the bars.
            fun tapAt(local: Offset) {
                val direction = if (currentSettings.value.pageTurnReversed) -1 else 1
                val (action, step) = TapZones.resolve(local.x.toDouble(), widthPx.toDouble(), app.preferences.tapsToRead, false, direction)
                if (action == TapZones.TapAction.Turn) turnState.value(step) else controlsShown = !controlsShown
            }

            // Read aloud, or the audiobook played, from the chosen words on (an offset in the chapter).
            val readAloudFrom: (Int) -> Unit = { from -> app.readAloud.add(record, pane.file, pane.localFile, chapter, from, true, null, false) }
            val playFrom: ((Int) -> Unit)? = audiobook?.let { pair ->
                { from -> app.readAlongCenter.startReading(pair, record, pane.file, pane.localFile, ReadPosition.WordPosition(chapter, from)) }
            }

            // Chosen words translated, or looked up and kept in Vocabulary: the same in pages and in the scrolled list.
            selection.onTranslate = { words, at -> translating = wordAt(words, at) }
            selection.onLookUp = { words ->
                lookupOpen(words, language)
                app.vocabulary.addWord(wordAt(words, null))
            }

            val makeNote: (IntRange, TextBlock.Words, NoteColor?, Boolean) -> Unit = { range, block, colour, withNote ->
                val chapterPath = path
                val span = HtmlTextParser.sourceSpan(block, range.first, range.last + 1)
                if (chapterPath != null && span != null) {
                    val quote = Hyphenator.stripSoftHyphens(block.text.text.substring(range.first, range.last + 1))
                    val note = newHighlight(record.key, format, chapterPath, span.first, span.second, quote, lastLook, colour)
                    app.addNote(note)
                    if (withNote) editing = NoteEdit(note)
                }
                lettingGo += 1
            }

            Box(
                Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .onGloballyPositioned { pageOrigin = it.localToWindow(Offset.Zero) }
                    .pointerInput(Unit) {
                        // Seen before the words handle it, so a tap that falls through to the
                        // page knows where it landed.
                        awaitEachGesture {
                            lastDown = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial).position
                        }
                    }
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            with(ScrollWheelHandler(wheel)) { runPointerScroll() }
                        }
                    }
                    .pointerInput(widthPx) { detectTapGestures { pos -> if (!markers.hits(pos + pageOrigin)) tapAt(pos) } },
            ) {
                if (opened?.isFailure == true) {
                    Text(
                        opened?.exceptionOrNull()?.message ?: Localizer.localize("“%1\$@” could not be opened.", record.title),
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = theme.text,
                    )
                } else if (current == null || book == null || controller == null || engine == null) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                } else {
                    CompositionLocalProvider(LocalMarkerHandler provides markers) {
                        if (scrolled && path != null) ScrolledText(
                            app, pane, entry, book, controller, current, frame, theme, marks, looks, bookNotes, format, path, language, said, selection,
                            listEditing, listState, tracker, sent,
                        ) else TurningPages(controller, engine, book, frame, currentSettings, theme.background, { lettingGo += 1 }) { laid, at ->
                            // Two pages side by side: a page and the one after it as a spread. A
                            // picture that fills its page pairs as the spread rules allow; a page left
                            // without a partner is centred.
                            val second = if (frame.two) PageLayout.nextPageIndex(at, laid.pageCount) else null
                            val wholePage = laid.blocks.singleOrNull() is TextBlock.Picture
                            val facing = second?.takeIf { !wholePage || PageLayout.fitsPage(settings, widthDp, heightDp, true, true) }
                            FlowPage(
                                book = book,
                                layout = laid,
                                page = at,
                                facing = facing,
                                firstX = if (frame.two && facing == null) PageLayout.centerOffset(frame.width, frame.pageWidth) else 0,
                                frame = frame,
                                theme = theme,
                                marks = marks,
                                looks = looks,
                                lastLook = lastLook,
                                flash = flash,
                                spoken = said,
                                spokenLook = app.spokenLook(record),
                                lettingGo = lettingGo,
                                selection = selection,
                                onMark = makeNote,
                                // Another club member's note is theirs: it is not opened to edit.
                                onOpen = { id -> if (ClubPostCodec.parseClubId(id) == null) editing = NoteEdit(bookNotes.firstOrNull { it.id == id }) },
                                onPlainTap = { tapAt(lastDown) },
                                translate = selection.onTranslate,
                                lookUp = selection.onLookUp,
                                explain = { words: String, at: Int -> helping = NoteRequest.Explain(words, chapter, at) }.takeIf { app.preferences.readingHelpersOn },
                                onReadAloud = readAloudFrom,
                                onPlay = playFrom,
                                // A link in the book goes to its chapter and anchor; one outside it to the browser.
                                onHref = { href ->
                                    when (val to = LinkResolver.resolve(href, path.orEmpty())) {
                                        is Link.Outside -> BrowserLauncher.openUrl(to.url)
                                        is Link.InBook -> book.spineIndexOf(to.path)?.let { index ->
                                            val offset = to.fragment?.let { HtmlTextParser.findTextOffset(book, index, it) } ?: 0
                                            controller?.goTo(ScrollCommand.Offset(index, offset))
                                        }
                                        null -> Unit
                                    }
                                },
                            )
                        }
                    }
                }
            }
            // The selection that runs across blocks marks and notes like the words of one block.
            selection.onMark = { from, to, colour, withNote ->
                val chapterPath = path
                if (chapterPath != null && to > from) {
                    val note = newHighlight(record.key, format, chapterPath, from, to, selection.textOf(from, to), lastLook, colour)
                    app.addNote(note)
                    if (withNote) editing = NoteEdit(note)
                }
            }
            selection.onReadAloud = readAloudFrom
            selection.onPlay = playFrom
            selection.textOf = { from, to ->
                val plain = book?.let { HtmlTextParser.textAt(it, chapter) }.orEmpty()
                Hyphenator.stripSoftHyphens(plain.substring(from.coerceIn(0, plain.length), to.coerceIn(0, plain.length)))
            }
            selection.onExplain = { from: Int, words: String -> helping = NoteRequest.Explain(words, chapter, from) }.takeIf { app.preferences.readingHelpersOn }

            if (contentsOpen && book != null) {
                ContentsDialog(book, chapter, onDismiss = { contentsOpen = false }) { toc ->
                    contentsOpen = false
                    val file = toc.path.substringBefore('#')
                    val index = book.spineIndexOf(file) ?: return@ContentsDialog
                    val anchor = toc.fragment ?: toc.path.substringAfter('#', "")
                    val offset = if (anchor.isEmpty()) 0 else HtmlTextParser.findTextOffset(book, index, anchor) ?: 0
                    controller?.goTo(ScrollCommand.Offset(index, offset))
                }
            }
            if (notesOpen && book != null) {
                BookNotesList(record, bookNotes, book.spine.map { it.path }, add = { notesOpen = false; editing = NoteEdit(null) }, dismiss = { notesOpen = false }, goTo = { note ->
                    notesOpen = false
                    val index = note.chapterPath?.let { book.spineIndexOf(it) } ?: return@BookNotesList
                    val offset = note.rangeStart ?: 0
                    note.quote?.let { flash = SpokenPiece(offset, it) }
                    controller?.goTo(ScrollCommand.Offset(index, offset))
                })
            }
            if (searchOpen && book != null) {
                SearchInBookDialog(book, onDismiss = { searchOpen = false }) { match ->
                    searchOpen = false
                    flash = SpokenPiece(match.offset, match.matched)
                    controller?.goTo(ScrollCommand.Offset(match.chapter, match.offset))
                }
            }
            // The found words are marked for a moment.
            LaunchedEffect(flash) {
                if (flash != null) {
                    delay(3000)
                    flash = null
                }
            }

            // A newer place read on another device is offered, and going back after opening there.
            if (controller != null) {
                SyncedPlaceBar(record, pane.file, spineSize, false, Modifier.align(Alignment.TopCenter).padding(top = 8.dp)) { to, share ->
                    controller.goTo(ScrollCommand.Fraction(to, share))
                }
            }

            // Reading aloud and following the audiobook, above the page bar.
            Column(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 52.dp)
                    .onSizeChanged { aloudRoom = if (it.height > 0) it.height + with(density) { 52.dp.roundToPx() } else 0 },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                ReadAlongProblem(record)
                ReadAloudInReader(record, theme.text, theme.background)
            }

            if (controlsShown && current != null && controller != null) {
                // The place in the whole book: its page among the book's pages once chapters are
                // laid out, the time left in the chapter and the book, and the percent by text.
                positionsCounted.value
                val map = positions
                val chapterProgress = page.toDouble() / current.pageCount
                val bookLeft = map?.let { PacePlace.forChapter(it.textLengths, chapter, true, page, current.pageCount, 0.0) }?.bookLeft?.let(secondsFor)
                Box(Modifier.align(Alignment.BottomCenter)) {
                    ReaderPageBar(
                        text = PageLabelFormatter.joinOptional(
                            PageLabelFormatter.chapterLabel(chapter, page, current.pageCount, map, secondsFor),
                            bookLeft?.let { ReadingTimeFormatter.formatTimeLeftInBook(it) },
                            bookLeft == null,
                        ),
                        ink = theme.text,
                        atStart = chapter == 0 && page == 0,
                        atEnd = chapter >= spineSize - 1 && page + controller.pager.pageSize >= current.pageCount,
                        onStep = { turn(it) },
                        index = chapter,
                        count = spineSize,
                        onSeek = { controller.goTo(ScrollCommand.Start(it)) },
                        whole = PageBar(
                            fraction = (map?.let { PageLabelFormatter.progressValue(it, chapter, page, chapterProgress, false) }
                                ?: ((chapter + chapterProgress) / spineSize.coerceAtLeast(1))).toFloat(),
                            label = { f -> PageLabelFormatter.formatProgress(chapter, spineSize, page, current.pageCount, chapterProgress, false, map, f.toDouble()) },
                            seek = { f ->
                                val (to, share) = map?.let { PageLabelFormatter.progressPage(it, f.toDouble(), false) }
                                    ?: (f * spineSize).let { at -> at.toInt().coerceIn(0, (spineSize - 1).coerceAtLeast(0)).let { i -> i to (at - i).toDouble().coerceIn(0.0, 1.0) } }
                                controller.goTo(ScrollCommand.Fraction(to, share))
                            },
                            stepChapter = { step -> controller.goTo(ScrollCommand.Start(chapter + step)) },
                        ),
                    )
                }
            }
        }
    }

    editing?.let { edit ->
        NoteEditorDialog(
            bookId = record.key,
            format = format,
            note = edit.note?.let { n -> app.notes.firstOrNull { it.id == n.id } ?: n },
            dismiss = { editing = null },
        )
    }
    helping?.let { request ->
        ReadingHelpersPanel(
            pane, request,
            readTo = CreateAssistantListState(remember(chapter) { MarkupLoader(chapter) }, rememberLazyListState(), remember { mutableStateOf(true) })::invoke,
            goTo = { jump -> helping = null; controller?.goTo(ScrollCommand.Offset(jump.chapter, jump.offset)) },
            close = { helping = null },
        )
    }
    translating?.let { TranslatorSheet(it) { translating = null } }
    if (themesOpen) {
        ThemesPanel(
            book = record,
            previewText = parsed?.firstNotNullOfOrNull { (it as? TextBlock.Words)?.text?.text },
            bookLanguages = record.languages,
            close = { themesOpen = false },
        )
    }
}

/** The note the editor is open for; a null note makes a new one. */
private class NoteEdit(val note: ReadingNote?)

/** A highlight of the plain-text range [start] until [end] of the chapter at [chapterPath]. */
internal fun newHighlight(
    bookKey: String,
    format: BookFormat,
    chapterPath: String,
    start: Int,
    end: Int,
    quote: String,
    look: NoteStyle,
    colour: NoteColor?,
): ReadingNote {
    val style = if (colour != null) look.withHighlightColor(colour) else look
    return ReadingNote(bookId = bookKey, format = format, color = style.highlightColor, style = style.toJsonOrNull())
        .withRange(chapterPath, start, end, quote)
}

/** A top-bar entry: an icon button, and the same action by name in the overflow menu. */
private fun readerMenuEntry(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    ink: Color,
    action: () -> Unit,
): MenuEntries = MenuEntries(listOf(label to action)) {
    IconButton(onClick = action) { Icon(icon, contentDescription = label, tint = ink) }
}

/**
 * The page frame of the reflowed text: the pane less the reading margins and [barRoom] at the
 * foot. On a wide window a single page keeps to a comfortable column in the middle
 * ([ReaderLayoutMetrics]); with Two Pages Side by Side, when the window ([widthDp] by [heightDp])
 * is wide enough, each page takes half.
 */
private fun flowFrame(widthPx: Int, heightPx: Int, settings: ReadingSettings, barRoom: Int, widthDp: Double, heightDp: Double): PageFrame {
    val clamped = settings.clamped()
    val two = CssBuilder.shouldUseTwoColumns(settings, widthDp, heightDp, false)
    val pageWidth = if (two) widthPx / 2 else widthPx
    val column = ReaderLayoutMetrics.columnWidth(widthPx.toFloat(), two).roundToInt().let { if (two) it / 2 else it }
    val centred = PageLayout.centerOffset(pageWidth, column)
    val side = maxOf((pageWidth * clamped.margin).roundToInt(), centred)
    val right = maxOf((pageWidth * clamped.rightMargin).roundToInt(), centred)
    // At least a small band above and below, so the text never touches the bars.
    val top = maxOf((heightPx * clamped.topMargin).roundToInt(), (heightPx * 0.03).roundToInt())
    val bottom = maxOf((heightPx * clamped.bottomMargin).roundToInt(), (heightPx * 0.03).roundToInt()) + barRoom
    return PageFrame(widthPx, heightPx, two, pageWidth, side, right, top, bottom)
}

/** The wheel's callback: a turn forward for each notch down, back for each notch up. */
@Composable
private fun rememberWheel(turn: androidx.compose.runtime.State<(Int) -> Unit>) =
    rememberUpdatedState<(Float) -> Unit> { delta -> if (delta > 0) turn.value(1) else if (delta < 0) turn.value(-1) }

/** One page of a laid-out chapter: each slice of a block at its place on the page. */
@Composable
private fun FlowPage(
    book: Book,
    layout: ChapterRef,
    page: Int,
    facing: Int?,
    firstX: Int,
    frame: PageFrame,
    theme: NoteTheme,
    marks: List<FlowMark>,
    looks: Map<String, NoteStyle>,
    lastLook: NoteStyle,
    flash: SpokenPiece?,
    spoken: SpokenPiece?,
    spokenLook: SpokenLook,
    lettingGo: Int,
    selection: TextSelectionState,
    onMark: (IntRange, TextBlock.Words, NoteColor?, Boolean) -> Unit,
    onOpen: (String) -> Unit,
    onPlainTap: () -> Unit,
    translate: (String, Int?) -> Unit,
    lookUp: (String) -> Unit,
    explain: ((String, Int) -> Unit)?,
    onReadAloud: ((Int) -> Unit)?,
    onPlay: ((Int) -> Unit)?,
    onHref: (String) -> Unit,
) {
    val density = LocalDensity.current
    // The held words of [block], and where they start in the chapter.
    fun heldIn(block: TextBlock.Words, range: IntRange) =
        Hyphenator.stripSoftHyphens(block.text.text.substring(range.first, range.last + 1)) to HtmlTextParser.sourceSpan(block, range.first, range.last + 1)?.first
    fun callbacksFor(block: TextBlock.Words) = SelectionCallbacks(
        translate = { range -> heldIn(block, range).let { (words, at) -> translate(words, at) } },
        lookUp = lookUp,
        translateText = { words -> translate(words, null) },
        explain = explain?.let { ask -> { range -> heldIn(block, range).let { (words, at) -> if (at != null) ask(words, at) } } },
        readAloud = onReadAloud?.let { start -> { range -> heldIn(block, range).second?.let(start) } },
        play = onPlay?.let { start -> { range -> heldIn(block, range).second?.let(start) } },
    )
    // Side by side, the page after [page] shows at the right; a page that has none is centred.
    for ((slot, shownPage) in listOfNotNull(page, facing).withIndex()) Box(
        Modifier
            .offset { IntOffset(firstX + slot * frame.pageWidth, 0) }
            .fillMaxHeight()
            .width(with(density) { frame.pageWidth.toDp() })
            .padding(
                start = with(density) { frame.left.toDp() },
                end = with(density) { frame.right.toDp() },
                top = with(density) { frame.top.toDp() },
            ),
    ) {
        for (slice in layout.pages.getOrNull(shownPage).orEmpty()) {
            val block = layout.blocks.getOrNull(slice.block) ?: continue
            Box(
                Modifier
                    .offset { IntOffset(0, slice.top.roundToInt()) }
                    .fillMaxWidth()
                    .height(with(density) { slice.height.toDp() })
                    .clipToBounds(),
            ) {
                when (block) {
                    is TextBlock.Words -> MarkedWords(
                        block = block,
                        style = TextStyleFactory.styleFor(block, theme.body, theme.justified),
                        align = TextStyleFactory.textAlignFor(block, theme.justified),
                        modifier = Modifier
                            .padding(start = TextStyleFactory.indentFor(block).dp)
                            .wrapContentHeight(Alignment.Top, unbounded = true)
                            .offset { IntOffset(0, -slice.lineTop.roundToInt()) },
                        marks = marks,
                        looks = looks,
                        pageInk = theme.text,
                        lastLook = lastLook,
                        flash = flash,
                        spoken = spoken,
                        spokenLook = spokenLook,
                        onMark = { range, colour, withNote -> onMark(range, block, colour, withNote) },
                        onOpen = onOpen,
                        actions = callbacksFor(block),
                        lettingGo = lettingGo,
                        span = selection,
                        onPlainTap = onPlainTap,
                        onHref = onHref,
                        linkInk = theme.accent,
                    )
                    is TextBlock.Picture -> FlowPicture(book, block, slice.width, slice.height, Modifier.align(Alignment.TopCenter))
                    TextBlock.Rule -> HorizontalDivider(
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = 80.dp),
                        color = theme.text.copy(alpha = 0.3f),
                    )
                    is NoteCardBlock -> PageNoteCard(block, looks, theme, theme.body.fontSize.value.toDouble(), open = onOpen)
                }
            }
        }
    }
}

/** A picture of the book, [widthPx] by [heightPx] on the page. */
@Composable
internal fun FlowPicture(book: Book, picture: TextBlock.Picture, widthPx: Float, heightPx: Float, modifier: Modifier) {
    val density = LocalDensity.current
    val bitmap by produceState<ImageBitmap?>(null, book, picture.path) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                SkiaImage.makeFromEncoded(book.getResource(picture.path)!!.data).toComposeImageBitmap()
            }.getOrNull()
        }
    }
    val shown = bitmap ?: return
    Image(
        shown,
        contentDescription = picture.alt,
        modifier = modifier.size(with(density) { widthPx.toDp() }, with(density) { heightPx.toDp() }),
    )
}
