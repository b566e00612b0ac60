/*
 * Draws one entry of the reader's lazy list, chosen by the entry's type. Rules become a faded
 * divider inset from both sides, and pictures go to showPageItem together with the book. Word
 * blocks are rescaled, given script fonts and a base style, then passed to renderParagraph along
 * with the renderer's reading state. Page notes become note cards whose save callback is
 * remembered across recompositions. The class keeps no state of its own: it only reads its
 * constructor values and hands them on, so renderItem must run inside composition.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.garrelia.core.epub.Book
import com.garrelia.core.media.ReadAlongCenter
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NotePreferences
import com.garrelia.core.reader.FlowMark
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.SpokenPiece

import kotlinx.coroutines.CoroutineScope

/**
 * Item content of the reader's lazy list: draws a text block, picture, page note or divider
 * for the item at the given index.
 */
internal class LazyItemRenderer(
    private val items: List<AnnotationItem>,
    private val theme: NoteTheme,
    private val book: Book,
    private val highlights: Map<String, NoteStyle>,
    private val settings: ReadingSettings,
    private val spans: List<ReadingNote>,
    private val controller: LibraryController,
    private val session: BookSession,
    private val format: BookFormat,
    private val notePreferences: NotePreferences,
    private val entry: PlaylistEntry,
    private val chapter: SpokenPiece?,
    private val flowStyle: FlowStyle,
    private val notesList: List<FlowMark>,
    private val state1: MutableState<Int?>,
    private val state2: MutableState<Int?>,
    private val binder: ReaderBinder,
    private val state3: State<Boolean?>,
    private val pager: ReaderPager,
    private val list3: List<*>,
    private val listState: LazyListState,
    private val state4: MutableState<Int?>,
    private val center: ReadAlongCenter,
    private val state5: MutableState<Boolean?>,
    private val flag: Boolean,
    private val text: String,
    private val state6: MutableState<Boolean?>,
    private val state7: MutableState<Boolean?>,
    private val text2: String,
    private val state8: State<*>,
    private val flag2: Boolean,
    private val scope: CoroutineScope,
    private val list4: List<*>,
    private val selectionHook: SelectionHook,
    private val state9: MutableState<*>,
    private val state10: MutableState<Boolean?>,
    private val map2: HashMap<Int?, Int?>,
    private val state11: State<*>,
    private val state12: State<String?>,
    private val state13: MutableState<ReadingNote?>,
    private val state14: MutableState<*>,
    private val state15: MutableState<*>,
    private val state16: MutableState<*>,
    private val state17: MutableState<*>,
    private val state18: MutableState<*>,
) {
    // Must be called from a composable context, such as an items block, with an index inside
    // items, because items[index] throws for any index outside the list.
    @Composable
    fun renderItem(itemScope: LazyItemScope, index: Int) {
        val item: AnnotationItem = items[index]
        // An item that matches none of the four branches draws nothing, and the item for that
        // index is left empty.
        when (val annotationItem = item) {
            is TextBlock.Rule -> {
                // The 80 dp padding applies to both the start and the end, and the line uses the
                // theme's text color at 30 percent alpha, so it is fainter than the body text.
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 80.dp),
                    color = theme.text.copy(alpha = 0.3f),
                )
            }

            is TextBlock.Picture -> {
                showPageItem(
                    book = book,
                    annotationItem,
                )
            }

            is TextBlock.Words -> {
                // The steps run in order: the text is scaled first, and the script fonts are then
                // applied to the scaled result rather than to the raw text.
                val scaled = scaleAnnotatedText(item.text, theme)
                val shown = applyScriptFonts(scaled, theme.scriptFonts)
                // The copy replaces only the text and keeps every other field of the block, such
                // as its indent.
                val block = item.copy(text = shown)
                // The base style and the indent below are both derived from the original item, not
                // from the rewritten block, so changing the text cannot affect them.
                val base = TextStyleFactory.styleFor(item, theme.body, theme.justified)
                // The arguments are positional and state13 comes after state16, which is not
                // constructor order, so any reordering here must match renderParagraph's parameter
                // list exactly.
                renderParagraph(
                    theme,
                    notePreferences,
                    entry,
                    chapter,
                    flowStyle,
                    controller,
                    session,
                    notesList,
                    state1,
                    state2,
                    binder,
                    state3,
                    pager,
                    list3,
                    listState,
                    state4,
                    center,
                    state5,
                    flag,
                    text,
                    book,
                    state6,
                    state7,
                    format,
                    text2,
                    state8,
                    flag2,
                    scope,
                    list4,
                    highlights,
                    spans,
                    selectionHook,
                    state9,
                    state10,
                    map2,
                    state11,
                    state12,
                    state14,
                    state15,
                    state16,
                    state13,
                    state17,
                    state18,
                    block,
                    base.copy(color = theme.text),
                    Modifier.fillMaxWidth().padding(start = TextStyleFactory.indentFor(item).dp),
                )
            }

            is PageNote -> {
                // The font size is read from settings each time this item composes.
                val fontSize = settings.fontSize
                // The start indent comes from an empty Words block that carries the note's indent,
                // so a note lines up with a text block of the same indent.
                NoteTextRenderer.renderNoteCard(
                    note = item,
                    highlights = highlights,
                    theme = theme,
                    fontSize = fontSize,
                    modifier =
                        Modifier.padding(
                            start = TextStyleFactory.indentFor(
                                TextBlock.Words(
                                    AnnotatedString(""),
                                    indent = item.indent,
                                ),
                            ).dp,
                        ),
                    callback = remember(spans, controller, session, format) {
                        // state13 is not a remember key, so the callback keeps the MutableState it
                        // was created with until spans, controller, session or format changes.
                        NoteSaveCallback(spans, controller, session, format, state13)
                    },
                )
            }
        }
    }
}
