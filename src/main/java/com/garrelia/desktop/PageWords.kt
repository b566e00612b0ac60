package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import com.garrelia.core.markup.InkRect
import com.garrelia.core.markup.PageEditor
import com.garrelia.core.markup.PageRect
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.MarkLink
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.BoxedText
import com.garrelia.core.notes.NoteLinker
import com.garrelia.core.reader.LinkResolver
import com.garrelia.core.search.TextMatch
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * What the pages reader does with the words on its pages, shared by every page shown: their text
 * and links as the pages are read, the words chosen, the note open, the way back after a link, and
 * the marks of a search and of the words read aloud.
 */
internal class PageWords(
    val app: AppState,
    val session: ReadingSession,
    val source: PageSource,
    val pager: ReaderViewState,
    val listState: LazyListState,
    /** True while pages are turned, false while they are scrolled. */
    val paged: State<Boolean>,
    val scope: CoroutineScope,
    val editor: PageEditor,
) {
    val format: BookFormat = session.file.format ?: BookFormat.pdf
    val text = mutableStateMapOf<Int, BoxedText>()
    val links = mutableStateMapOf<Int, List<LinkResolver.Link>>()
    val selection = mutableStateOf<TextSelection?>(null)
    val wayBack = mutableStateOf<Pair<MarkLink, String>?>(null)
    val status = mutableStateOf<String?>(null)
    val openNote = mutableStateOf<ReadingNote?>(null)
    /** Frames of a markup search hit, in markup units (1000 across), on a page. */
    val hint: MutableState<Pair<Int, List<InkRect>>?> = mutableStateOf(null)
    /** A passage found by Search in the Book. */
    val found = mutableStateOf<TextMatch?>(null)
    /** The words being read aloud, as fractions of their page. */
    val spoken: MutableState<Pair<Int, List<PageRect>>?> = mutableStateOf(null)

    /** Whether page [index] has words to choose, so its taps and drags go to them. */
    fun hasWords(index: Int): Boolean = text[index]?.isBlank == false
}

/**
 * The words of page [index] over its picture: notes and highlights drawn on them, words chosen by
 * a drag or a double tap with the menu to mark them, taps on notes, back links, tape and links,
 * and the marks of a search and of the words read aloud.
 */
@Composable
internal fun PageWordsLayer(index: Int, words: PageWords) {
    val app = words.app
    val book = words.session.book
    val measurer = rememberTextMeasurer()
    val clipboard = LocalClipboardManager.current
    LaunchedEffect(index) {
        NoteCacheLoader(true, words.text, index, words.source).loadNoteIntoCache(this)
        PageLoadAction(true, words.links, index, words.source).runSuspend(this)
    }
    val box = words.text[index] ?: BoxedText("", emptyList())
    val (pageWidth, pageHeight) = remember(index) { words.source.getPageSize(index) }
    // The book's notes, with those of the club it is read with.
    val clubNotes = app.clubReading.getNotes(book, words.format)
    val notes = remember(app.notes, clubNotes, book.key, words.format) { app.getNotes(book.key, words.format) + clubNotes }
    val drawn = remember(notes, box, index) { layoutNotes(app, notes, index, box, pageWidth, pageHeight, measurer) }
    val backLinks = remember(notes, index) {
        NoteLinker.buildBackLinks(notes, words.editor.pageIndices().map { words.editor.page(it) })[index].orEmpty()
    }
    val scale = pageWidth to pageHeight
    Canvas(
        Modifier.fillMaxSize()
            .pointerInput(index, box, drawn, backLinks) {
                with(
                    PointerTapHandler(
                        scale, box, index, words.selection, backLinks, measurer, words.editor.page(index), drawn,
                        words.links, words.pager, words.listState, words.paged, words.status, words.source.pageCount,
                        words.wayBack, words.scope, notes, app, words.session, words.format, words.openNote,
                    ) { words.editor.goToPage(index); words.editor.toggleTapeAt(it) },
                ) { invoke() }
            }
            .pointerInput(index, box) {
                with(SelectionPointerHandler(scale, box, words.selection, index)) { invoke() }
            },
    ) {
        val pixels = size.width / pageWidth.toFloat()
        drawNotes(this, app, drawn, pixels, measurer)
        words.selection.value?.takeIf { it.page == index }?.let { drawSelectionHighlight(this, box, it.range, pixels) }
        words.found.value?.takeIf { it.chapter == index }?.let { match ->
            LinkResolver.findMatchRange(box.text, match.matched, match.offset)?.let { drawSearchHighlight(this, box, it, pixels) }
        }
        TextNotesLayout.drawNoteMarkers(this, backLinks, size.width / 1000f, measurer)
        words.hint.value?.takeIf { it.first == index }?.second?.forEach { frame ->
            val units = size.width / 1000f
            drawRect(
                Color(0x99FFCC00),
                topLeft = Offset(frame.minX.toFloat() * units, frame.minY.toFloat() * units),
                size = Size(frame.width.toFloat() * units, frame.height.toFloat() * units),
            )
        }
        words.spoken.value?.takeIf { it.first == index }?.let { drawHighlights(it.second, app.spokenLook(book), density) }
    }
    val chosen = words.selection.value?.takeIf { it.page == index && it.at != null && it.range.last < box.text.length }
    if (chosen != null) {
        val quote = box.text.substring(chosen.range.first, chosen.range.last + 1)
        val at = chosen.at ?: Offset.Zero
        PdfChoiceMenu(
            Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) },
            app.notePreferences.noteStyle,
            dismiss = { words.selection.value = null },
            mark = { colour, withNote ->
                val note = newHighlight(
                    book.key, words.format, "page-$index", chosen.range.first, chosen.range.last + 1, quote,
                    app.notePreferences.noteStyle, colour,
                )
                app.addNote(note)
                if (withNote) words.openNote.value = note
                words.selection.value = null
            },
            lookUp = {
                lookupOpen(quote.trim(), book.languages.firstOrNull())
                words.selection.value = null
            },
            copy = {
                clipboard.setText(AnnotatedString(quote))
                words.selection.value = null
            },
        )
    }
}
