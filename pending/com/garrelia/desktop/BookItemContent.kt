package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.TopBook
import com.garrelia.core.readers.BookKeyBuilder

class BookItemContent(
    private val books: List<TopBook>,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val book = books[index]
        // Articles get their own card; every other book gets a fixed 130 dp column.
        if (book.isArticle) {
            ArticleCard(book)
        } else {
            Column(Modifier.width(130.dp)) {
                ListedBook(book)
                // The rating key is built from the title and a one-element author list.
                RatingBar(BookKeyBuilder.buildKey(book.title, listOf(book.author)))
            }
        }
    }
}
