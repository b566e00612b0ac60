/*
 * Builds the desktop contents dialogs for two kinds of document: a book whose table of contents is
 * derived from the Book, and a PDF whose outline entries arrive ready-made. Each public dialog
 * wraps an AlertDialog whose OK button and outside dismissal both call onDismiss. Its body is a
 * fixed 440 by 480 dp LazyColumn, which a private helper fills with one clickable row and a
 * divider per entry. Rows carry test tags from ContentsRowKeys keyed by list index. Clicking a row
 * only calls onSelect.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.TocBuilder
import com.garrelia.core.epub.TocEntry
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.PdfOutlineEntry
import kotlin.math.max
import kotlin.math.min

/**
 * Contents dialog for a book: a scrollable list of table-of-contents
 * entries, with the current chapter marked by a bookmark icon.
 */
@Composable
fun ContentsDialog(
    content: Book,
    currentChapter: Int,
    onDismiss: () -> Unit,
    onSelect: (TocEntry) -> Unit,
) {
    // Keyed on content, so the table of contents is rebuilt only when a different Book is passed,
    // not on every recomposition such as a change of currentChapter.
    val list = remember(content) { TocBuilder.buildToc(content) }

    // Null when no entry matches; then no row gets the bookmark and the list starts at the top. As
    // an example, index 10 opens with item 7 first, while index 2 is clamped to 0.
    // rememberLazyListState uses the initial index only when the state is first created.
    val currentIndex: Int? = TocBuilder.findTocIndex(list, content, currentChapter)

    // Start scrolled so the current chapter sits a few rows below the top.
    val state =
        rememberLazyListState(
            max(
                a = 0,
                b = (currentIndex ?: 0) - 3,
            ),
        )

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ContentsDialogButton(onDismiss)
        },
        title = {
            Text(Localizer.localize("Contents"))
        },
        text = { ContentsDialogList(state, list, onSelect, currentIndex) },
    )
}

/**
 * Unlike ContentsDialog, no entry is marked as current and no start position is given, so the
 * outline always opens at its top. onSelect receives the entry's zero-based page number.
 */
@Composable
fun PdfContentsDialog(
    entries: List<PdfOutlineEntry>,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PdfContentsDialogButton(onDismiss)
        },
        title = {
            Text(Localizer.localize("Contents"))
        },
        text = { PdfContentsDialogList(entries, onSelect) },
    )
}

/**
 * OK only dismisses; it never reports a selection.
 */
@Composable
private fun ContentsDialogButton(
    onDismiss: () -> Unit,
) {
    TextButton(
        onClick = onDismiss,
    ) {
        Text(Localizer.localize("OK"))
    }
}

@Composable
private fun ContentsDialogList(
    state: LazyListState,
    list: List<TocEntry>,
    onSelect: (TocEntry) -> Unit,
    currentIndex: Int?,
) {
    val width = 440.dp

    LazyColumn(
        modifier =
            Modifier
                .width(width)
                .height(480.dp),
        state = state,
    ) {
        // The helper is a plain function, so the LazyColumn's receiver scope is passed in
        // explicitly as this.
        addContentsItems(list, onSelect, currentIndex, this)
    }
}

@Composable
private fun PdfContentsDialogButton(
    onDismiss: () -> Unit,
) {
    TextButton(
        onClick = onDismiss,
    ) {
        Text(Localizer.localize("OK"))
    }
}

@Composable
private fun PdfContentsDialogList(
    list: List<PdfOutlineEntry>,
    onSelect: (Int) -> Unit,
) {
    val width = 440.dp

    LazyColumn(
        modifier =
            Modifier
                .width(width)
                .height(480.dp),
    ) {
        addPdfContentsItems(list, onSelect, this)
    }
}

/**
 * One clickable row per entry, indented by its nesting level (capped at
 * four levels); the row at [currentIndex] gets a bookmark icon.
 */
private fun addContentsItems(
    list: List<TocEntry>,
    onSelect: (TocEntry) -> Unit,
    currentIndex: Int?,
    scope: LazyListScope,
) {
    // The index is the position in list, the same numbering that currentIndex and the row test
    // tags use.
    scope.itemsIndexed(list) { index, tocEntry ->
        val level = tocEntry.level

        // Padding comes after clickable, so the indent stays inside the full-width click area. For
        // example, level 2 indents 36 dp, and level 7 is capped at 4 for 72 dp.
        val rowModifier =
            Modifier
                .fillMaxWidth()
                .testTag(ContentsRowKeys.contentsRowKey(index))
                .clickable { onSelect(tocEntry) }
                .padding(
                    start = (min(level, 4) * 18).dp,
                    top = 10.dp,
                    end = 0.dp,
                    bottom = 10.dp,
                )

        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title all the remaining width, which keeps the bookmark icon at
            // the right edge.
            Text(
                text = tocEntry.title,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))

            // A null currentIndex never equals an index, so no icon is drawn.
            if (index == currentIndex) {
                Icon(
                    imageVector = Icons.Filled.Bookmark,
                    contentDescription = Localizer.localize("Reading"),
                    modifier =
                        Modifier
                            .size(20.dp)
                            .testTag("contents.current"),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // The divider is emitted inside each item, so it scrolls with its row and also follows the
        // last entry.
        HorizontalDivider()
    }
}

/** Mirrors [addContentsItems] for a PDF outline, showing each entry's page number. */
private fun addPdfContentsItems(
    list: List<PdfOutlineEntry>,
    onSelect: (Int) -> Unit,
    scope: LazyListScope,
) {
    // Each row reports tocEntry.page rather than the entry itself.
    scope.itemsIndexed(list) { index, tocEntry ->
        val level = tocEntry.level

        // Indent is 16 dp per level with no cap, so level 5 indents 80 dp.
        val rowModifier =
            Modifier
                .fillMaxWidth()
                .testTag(ContentsRowKeys.contentsRowKey(index))
                .clickable { onSelect(tocEntry.page) }
                .padding(
                    start = (level * 16).dp,
                    top = 10.dp,
                    end = 0.dp,
                    bottom = 10.dp,
                )

        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title is limited to two lines with an ellipsis, and its weight keeps the page
            // number visible. The page number after the spacer uses tabular figures ("tnum") so
            // the digits line up across rows.
            Text(
                text = tocEntry.title,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.width(8.dp))

            // Pages are zero-based internally; show them one-based.
            Text(
                text = (tocEntry.page + 1).toString(),
                style =
                    MaterialTheme.typography.bodyMedium.copy(
                        fontFeatureSettings = "tnum",
                    ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        HorizontalDivider()
    }
}
