/*
 * Draws one lazy-list row for a book as a full-width clickable column, with the title in semibold
 * over the authors text, padded 6 dp vertically. A click passes that book to the constructor's
 * callback.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.model.BookRecord
import androidx.compose.material3.Text

class BookTitleItemContent(private val books: List<Any>, private val onClick: (BookRecord) -> Unit) {

    @Composable
    fun drawBook(scope: LazyItemScope, index: Int) {
        val book = books[index] as BookRecord
        // Keyed on onClick and book, so recompositions reuse the same click lambda until either of
        // them changes.
        val onBookClick = remember(onClick, book) { { onClick(book) } }
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onBookClick)
                .padding(vertical = 6.dp),
        ) {
            Text(book.title, fontWeight = FontWeight.SemiBold)
            Text(book.authorsText, style = MaterialTheme.typography.bodySmall)
        }
    }
}
