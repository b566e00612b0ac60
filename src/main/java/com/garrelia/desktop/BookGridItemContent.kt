/*
 * Renders one cell of a lazy book grid: cover, optional selection mark, title, authors and
 * optional extra content, inside the editor dialogs wrapper, clickable to open the book. The
 * constructor holds the lists, callbacks and two dialog states that every cell shares. itemContent
 * reads its book from records by index. It uses shownRecords only to tell whether this cell is the
 * last one, and if so it calls onSeen once the cell is composed.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garrelia.core.model.BookRecord
import androidx.compose.material3.Text

class BookGridItemContent(
    private val records: List<BookRecord>,
    private val onSeen: (() -> Unit)?,
    private val shownRecords: List<BookRecord>,
    private val session: SearchSession?,
    private val onTap: () -> List<String>,
    private val controller: LibraryController,
    private val nav: NavigationState,
    private val content: (@Composable (BookRecord) -> Unit)?,
    private val openState: MutableState<BookRecord?>,
    private val confirmState: MutableState<BookRecord?>,
) {
    @Composable
    fun LazyGridItemScope.itemContent(index: Int) {
        // Throws if index is outside records, so the grid's item count must match records.size.
        val book = records[index]
        // Only the last shown record triggers onSeen.
        val isLast = onSeen != null && book.key == shownRecords.lastOrNull()?.key
        BookRecordEditorDialogs(controller, nav, book, openState, confirmState) {
            // remember keyed on controller, nav and book keeps one lambda across recompositions,
            // so clickable gets a new handler only when one of them changes.
            val onOpen = remember(controller, nav, book) { { requestBookAction(controller, nav, book) } }
            Column(
                modifier = Modifier
                    .selectOnTap(session, book, onTap)
                    .clickable(onClick = onOpen),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    MarkedCover(book, Modifier.fillMaxWidth())
                    // A null session compares unequal to true, so no mark is drawn without an
                    // active session.
                    if (session?.isActive == true) {
                        // A book counts as selected when its key is in session.tags.
                        SelectionMark(selected = book.key in session.tags, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp))
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(book.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium)
                // An empty authors list yields an empty line, so the layout keeps its height.
                Text(book.authors.joinToString(", "), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // With null content nothing is added below the authors.
                content?.invoke(book)
            }
        }
        if (isLast) {
            // Keying on book.key and shownRecords.size reruns onSeen when the list grows, for
            // example from 20 to 40 shown records, but not on plain recomposition.
            LaunchedEffect(book.key, shownRecords.size) { onSeen?.invoke() }
        }
    }
}
