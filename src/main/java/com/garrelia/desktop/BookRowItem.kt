/*
 * Renders the row at a given index of items. The book card is wrapped in editor dialogs that share
 * the read-list and shelf states with the context menu. Any extra content and an indented divider
 * follow. When this row holds the last of records, a one-shot callback fires.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garrelia.core.model.BookRecord

/** One lazy-list row for a book: the [BookCardContent] with its dialogs, optional extra content and a divider. */
class BookRowItem(
    private val items: List<BookRecord>,
    private val extraContent: (@Composable (book: BookRecord) -> Unit)?,
    private val onVisible: (() -> Unit)?,
    private val records: List<BookRecord>,
    private val searchSession: SearchSession,
    private val onOpen: () -> List<String>,
    private val controller: LibraryController,
    private val dispatcher: ActionDispatcher,
    private val readListState: MutableState<BookRecord?>,
    private val shelfState: MutableState<BookRecord?>,
) {
    @Composable
    fun renderItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; the end-of-list check below compares against records, not
        // items.
        val record = items[index]
        BookRecordEditorDialogs(
            controller = controller,
            dispatcher = dispatcher,
            book = record,
            readListRecord = readListState,
            shelfDialogRecord = shelfState,
        ) {
            BookCardContent(
                session = searchSession,
                record = record,
                tags = onOpen,
            ).renderContent()
        }

        // Extra content, when given, sits between the card and the divider.
        extraContent?.invoke(record)

        HorizontalDivider(
            modifier = Modifier.padding(start = 80.dp),
        )

        // Notify when the last record of the list is shown.
        onVisible?.let { cb ->
            if (record.key == records.lastOrNull()?.key) {
                // The keys are the record key and records.size, so cb runs once when this last row
                // enters composition. It runs again only if the list size changes while this
                // record is still last.
                LaunchedEffect(record.key, records.size) {
                    cb()
                }
            }
        }
    }
}
