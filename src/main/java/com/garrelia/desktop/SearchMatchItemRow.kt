/*
 * Renders one search-result row per index. It formats the match's highlighted text, shows it in a
 * passage row followed by a divider, and makes the row open the book only when a book is present.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garrelia.core.model.BookRecord
import com.garrelia.core.search.TextMatch

private class SearchMatchItemRow(
    private val matches: List<TextMatch>,
    private val book: BookRecord?,
    private val controller: LibraryController,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
            val match = matches[index]
            // The location is shown only for matches without a path; for example, path == null
            // gives showLocation = true.
            val highlighted = com.garrelia.core.reader.HighlightFormatter.format(match, showLocation = match.path == null)
            // Rows are only clickable when there is a book to open the match in
            val rowModifier = book?.let { selectedBook ->
                Modifier.clickable(onClick = OpenBookAction(controller, selectedBook, match))
            } ?: Modifier
            com.garrelia.desktop.FoundPassageRow(match, highlighted, rowModifier)
            // A divider follows every row, including the last one.
            HorizontalDivider()
        }
}
