/*
 * Renders one book record as a row whose tap handling comes from selectOnTap, built from the
 * session, the record and the tags supplier. While a search session exists and is active, a
 * selection mark appears before the book's row.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.model.BookRecord

internal class BookCardContent(
    private val session: SearchSession?,
    private val record: BookRecord,
    private val tags: () -> List<String>,
) {
    @Composable
    fun renderContent() {
        val base = Modifier
        val modifier = base.selectOnTap(session, record, tags)
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mark is shown only for an active, non-null session, and it is checked when the
            // record's key is among that session's tags.
            if (session != null && session.isActive) {
                SelectionMark(
                    selected = record.key in session.tags,
                    modifier = Modifier.padding(start = 16.dp),
                )
            }
            BookRow(record)
        }
    }
}
