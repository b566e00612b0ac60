/*
 * Shows two dialogs: one to jump to a page, one to search the markup and the book text.
 * MarkupPagesDialog switches between tabs for all pages, marked pages and the outline. The first
 * two tabs use PagesGrid, which builds one PageThumbnail per page. Each thumbnail loads its page
 * size and a small render off the main thread, then draws the page's markup on top with
 * MarkupRenderer. MarkupSearchDialog waits for typing to pause, runs the markup search and, when a
 * page source is given, the text search. It lists both result sets through FoundRow, which
 * highlights the matched words.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.markup.InkRect
import com.garrelia.core.markup.MarkupSearch
import com.garrelia.core.markup.PageEditor
import com.garrelia.core.reader.PageRenderQueue as PageQueue
import com.garrelia.core.reader.PdfOutlineEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.max
import androidx.compose.material3.Text

/** Dialog listing the document's pages, its marked pages and its outline. */
@Composable
fun MarkupPagesDialog(
    editor: PageEditor, pictures: PageSource, queue: PageQueue,
    outline: List<PdfOutlineEntry>, look: ReaderStyle = ReaderStyle(),
    onDismiss: () -> Unit, go: (Int) -> Unit,
) {
    // The dialog always opens on the All tab, and the choice survives recomposition while the
    // dialog stays open.
    var tab by remember { mutableStateOf(MarkupTab.pages) }
    // This is remembered without keys, so the Marked list is read once when the dialog first
    // composes and is not refreshed while it stays open.
    val pages = remember { editor.pageIndices() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(localized("Done")) } },
        title = { Text(localized("Pages")) },
        text = {
            Column(
                Modifier.width(560.dp).height(520.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The list holds two or three tabs, because Contents is added only when the
                // outline has entries. Its size feeds itemShape so only the outer buttons get
                // rounded ends.
                val tabs = listOfNotNull(
                    MarkupTab.pages to localized("All"),
                    MarkupTab.marked to localized("Marked"),
                    if (outline.isNotEmpty()) MarkupTab.contents to localized("Contents") else null,
                )
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    tabs.forEachIndexed { index, (value, label) ->
                        SegmentedButton(
                            selected = tab == value,
                            onClick = { tab = value },
                            shape = SegmentedButtonDefaults.itemShape(index, tabs.size),
                        ) { Text(label) }
                    }
                }
                when (tab) {
                    // The All tab passes every index from 0 to pageCount - 1, so a 12-page
                    // document yields thumbnails 0 through 11.
                    MarkupTab.pages -> PagesGrid(editor, pictures, queue, look, (0 until editor.pageCount).toList(), go)
                    // An empty marked list shows a centred hint instead of an empty grid.
                    MarkupTab.marked -> if (pages.isEmpty()) {
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Icon(Icons.Outlined.Draw, null, Modifier.size(40.dp),
                                MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(localized("Nothing Marked Yet"),
                                Modifier.padding(top = 10.dp),
                                style = MaterialTheme.typography.titleMedium)
                            Text(localized("Pages you write or draw on are listed here."),
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    } else PagesGrid(editor, pictures, queue, look, pages, go)
                    // Each outline entry is a tappable row that calls go with the entry's page.
                    MarkupTab.contents -> LazyColumn(Modifier.fillMaxSize()) {
                        items(outline) { entry ->
                            Text(
                                entry.title,
                                Modifier.clickable { go(entry.page) }
                                    .padding(vertical = 9.dp, horizontal = 6.dp),
                            )
                            // The divider is emitted inside items, so it follows every entry,
                            // including the last.
                            HorizontalDivider()
                        }
                    }
                }
            }
        },
    )
}

/**
 * Lays out tappable page thumbnails in adaptive columns at least 120 dp wide and outlines the
 * editor's current page.
 */
@Composable
private fun PagesGrid(
    editor: PageEditor, pictures: PageSource, queue: PageQueue,
    look: ReaderStyle, pages: List<Int>, go: (Int) -> Unit,
) {
    // Open scrolled to the current page
    val current = editor.currentPage
    // Backing up four items keeps a few earlier pages in view above the current page. If the
    // current page sits at index 10, the grid opens at index 6. If it is absent, indexOf gives -1,
    // -5 is clamped to 0, and the grid opens at the top.
    val state = rememberLazyGridState(initialFirstVisibleItemIndex = max(0, pages.indexOf(current) - 4))
    val primary = MaterialTheme.colorScheme.primary
    LazyVerticalGrid(
        columns = GridCells.Adaptive(120.dp),
        state = state,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Page indices serve as item keys, so the list must not contain duplicates, because the
        // lazy grid requires unique keys.
        items(pages, key = { it }) { page ->
            Column(
                Modifier.clickable { go(page) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val selected = page == current
                // The current page gets a 3 dp primary-coloured border, and every other page gets
                // a faint 0.5 dp black border.
                PageThumbnail(
                    editor, pictures, queue, look, page,
                    modifier = Modifier.border(
                        if (selected) 3.dp else 0.5.dp,
                        if (selected) primary
                        else Color.Black.copy(alpha = 0.12f),
                    ),
                )
                // Labels are 1-based, so index 0 reads as page 1. Tabular figures keep the digits
                // the same width.
                Text(
                    (page + 1).toString(),
                    Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontFeatureSettings = "tnum",
                    ),
                )
            }
        }
    }
}

/**
 * Draws one page as a white box sized to the page's aspect ratio, holding its render with any
 * markup drawn on top.
 */
@Composable
internal fun PageThumbnail(
    editor: PageEditor, pictures: PageSource, queue: PageQueue,
    look: ReaderStyle, page: Int, modifier: Modifier,
) {
    // Until pageSize returns, or when it returns null, the fallback aspect is used. The state is
    // keyed on page, so a recycled slot reloads for its new page.
    val aspect by produceState(0.7071f, page) {
        value = withContext(Dispatchers.IO) { PagesReaderUi.readScale(pictures, page).toFloat() }
    }
    val image by produceState<ImageBitmap?>(null, page) {
        // The pair of "thumbnail" and the page index is passed to queue.load as the key, together
        // with the render lambda.
        value = queue.await("thumbnail" to page) {
            // A render that throws becomes null, so a failing page shows only the white box
            // instead of crashing the grid.
            runCatching { pictures.renderPageScaled(page, 240) }.getOrNull()
        }
    }
    val measurer = rememberTextMeasurer()
    val m = editor.page(page)
    Box(
        modifier
            .fillMaxWidth()
            .aspectRatio(aspect.coerceIn(0.2f, 5.0f))
            .shadow(2.dp)
            .background(Color.White),
    ) {
        image?.let { Image(it, null, Modifier.fillMaxSize()) }
        // The canvas is composed only when editor.page returned non-empty content for this page.
        if (!m.isEmpty) Canvas(Modifier.fillMaxSize()) {
            with(MarkupRenderer) {
                // The scale passed is the canvas width over 1000, so a 240-pixel-wide thumbnail
                // gives 0.24.
                drawMarkup(m, size.width / 1000f, measurer, look)
            }
        }
    }
}

/** Dialog that searches the markup and, with a page source, the document's text. */
@Composable
fun MarkupSearchDialog(
    editor: PageEditor, pictures: PageSource?,
    aspect: (Int) -> Double?, onDismiss: () -> Unit,
    go: (Int, List<InkRect>) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf(emptyList<MarkupSearch.SearchHit>()) }
    var markedHits by remember { mutableStateOf(emptyList<MarkupSearch.SearchHit>()) }
    // Wait 300 ms after the last keystroke before searching
    LaunchedEffect(query) {
        // LaunchedEffect cancels the running block whenever query changes, so this delay is cut
        // short by each new keystroke and only the last one reaches the search.
        delay(300)
        // A query of only spaces trims to empty and clears both result lists instead of searching.
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            hits = emptyList(); markedHits = emptyList()
        } else {
            // Only pages reported by pageIndices are searched, and the lambda fetches each page's
            // content from the editor on demand.
            hits = MarkupSearch.searchMarkup(trimmed, editor.pageIndices()) { editor.page(it) }
            // Without a page source, markedHits stays empty. With one, searchText runs on the IO
            // dispatcher and receives the editor and the aspect lookup.
            markedHits = pictures?.let { source ->
                withContext(Dispatchers.IO) { runAsync(trimmed, editor, source) { aspect(it) ?: 0.7071 } }
            } ?: emptyList()
        }
    }
    val requester = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // The short wait lets the text field attach the requester first. requestFocus throws on a
        // requester not yet attached, which runCatching swallows.
        delay(100)
        runCatching { requester.requestFocus() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(localized("Done")) } },
        title = { Text(localized("Search")) },
        text = {
            Column(Modifier.width(520.dp).height(480.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().testTag("markup-search-field")
                        .focusRequester(requester),
                    placeholder = { Text(localized("Search")) },
                    leadingIcon = { Icon(Icons.Outlined.Search, null) },
                    singleLine = true,
                )
                LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
                    // These local extensions emit a header item and one row per hit, so both
                    // result sections share the same layout.
                    fun LazyListScope.section(label: String) {
                        item {
                            Text(
                                label,
                                Modifier.padding(top = 12.dp, bottom = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }

                    fun LazyListScope.hitRows(list: List<MarkupSearch.SearchHit>, source: HitSource) {
                        // FoundRow receives the live query, not the trimmed one used for the
                        // search, and passes the hit's page and rectangles to go when tapped.
                        items(list) { hit ->
                            FoundRow(hit, source, query) { go(hit.page, hit.frames) }
                        }
                    }

                    if (hits.isNotEmpty()) {
                        section(localized("Your Words"))
                        hitRows(hits, HitSource.typed)
                    }
                    if (markedHits.isNotEmpty()) {
                        // The header text for these results comes from sectionLabel, based on how
                        // many there are.
                        section(MarkupSearch.sectionLabel(markedHits.size))
                        hitRows(markedHits, HitSource.inBook)
                    }
                    // Whether to show No Matches is decided by showNoMatches from the raw query
                    // and both result counts.
                    if (MarkupSearch.isQueryOnly(query, hits.size, 0, markedHits.size, false)) {
                        item { Text(localized("No Matches")) }
                    }
                }
            }
        },
    )
}

/**
 * Shows one search result with an icon for its source, the hit text with matches in bold, and its
 * 1-based page number.
 */
@Composable
private fun FoundRow(hit: MarkupSearch.SearchHit, source: HitSource, words: String, action: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = action).padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            if (source == HitSource.typed) Icons.Outlined.TextFields else Icons.Outlined.Description,
            null,
            Modifier.size(20.dp),
            MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val text = hit.text
        // Sorting by start lets one forward cursor walk the text. The ranges are inclusive, since
        // their last index is used with + 1 below.
        val ranges = MarkupSearch.findMatchRanges(words, text).sortedBy { it.first }
        // Highlight the matches, skipping overlapping or out-of-range ones
        val annotated = buildAnnotatedString {
            var cursor = 0
            for (range in ranges) {
                // A range is used only if it starts at or after the cursor and ends inside the
                // text. For "cat cat" with ranges 0..2 and 4..6, "cat" is bolded, the cursor moves
                // to 3, " " is appended, the second "cat" is bolded, and the cursor ends at 7. A
                // range of 1..3 after 0..2 would be skipped because 1 < 3.
                if (range.first >= cursor && range.last < text.length) {
                    append(text.substring(cursor, range.first))
                    withStyle(
                        SpanStyle(
                            fontWeight = FontWeight.Bold,
                            background = Color(0x59FFCC00),
                        ),
                    ) {
                        append(text.substring(range.first, range.last + 1))
                    }
                    cursor = range.last + 1
                }
            }
            // This appends whatever follows the last match. With no ranges, the cursor is still 0,
            // so the whole text is appended unstyled.
            append(text.substring(cursor))
        }
        Text(
            annotated,
            Modifier.weight(1f),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // The page is shown 1-based through the %1$@ placeholder, so index 4 reads as Page 5.
        Text(
            localized("Page %1\$@", hit.page + 1),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
        )
    }
    // The divider follows the row, so every result, the last included, is underlined.
    HorizontalDivider()
}

/** The tabs of the pages dialog. */
private enum class MarkupTab { pages, marked, contents }

/** Where a search hit was found: in the reader's own markup, or in the book's text. */
private enum class HitSource { typed, inBook }
