/*
 * Renders the entries of a Home top list inside a lazy list, choosing by index between an article
 * card and a book column. An article opens its link in the browser. A book shows a cover, a title,
 * an optional author and a rating bar. Each cover loads asynchronously through the top list view
 * model and appears on recomposition. Clicking a book either opens the matching library book or
 * launches the keep action in this composable's coroutine scope.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import com.garrelia.core.home.TopBook
import com.garrelia.core.readers.BookKeyBuilder

/**
 * renderItem is an extension on LazyItemScope, so it is only callable from inside a lazy list
 * item.
 */
class BookItemContent(
    private val books: List<TopBook>,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // index must lie in 0 until books.size, or this lookup throws.
        val book = books[index]
        if (book.isArticle) {
            ArticleCard(book)
        } else {
            Column(Modifier.width(130.dp)) {
                ListedBook(book)
                // The rating key uses the title and a one-element author list, so listed books
                // with equal title and author share one rating.
                RatingBar(BookKeyBuilder.buildKey(book.title, listOf(book.author)))
            }
        }
    }
}

/**
 * A book of Home's top lists: its cover, title and author. Clicking opens the matching book of the
 * library, or keeps the listed book on Want to Read when the library has none.
 */
@Composable
fun ListedBook(book: TopBook) {
    val app = LocalAppState.current
    val scope = rememberCoroutineScope()
    // The cover stays null until loadCover returns, and it reloads whenever coverURL changes.
    val cover = produceState<ImageBitmap?>(null, book.coverURL) { value = app.topListViewModel.loadCover(book) }.value
    Column(Modifier.fillMaxWidth().clickable {
        val owned = app.topListViewModel.convertBook(book)
        // The coroutine runs in the composition's scope, so it is cancelled if this item leaves
        // composition before it finishes.
        if (owned != null) app.openBook(owned) else scope.launch { KeepBookLambda(app, book).runWithScope(this) }
    }) {
        // The fixed 2:3 box keeps the cover's space reserved while the image is null, so the
        // layout does not shift when it arrives.
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)) {
            cover?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        Text(book.title, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // An empty author drops the line entirely rather than leaving a blank row.
        if (book.author.isNotEmpty()) Text(book.author, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** An article of a top list (a piece about books rather than a book): opens its page in the browser. */
@Composable
fun ArticleCard(book: TopBook) {
    // The card is not clickable at all without a link.
    OutlinedCard(Modifier.width(260.dp).clickable(enabled = book.link != null) { book.link?.let(BrowserLauncher::openUrl) }) {
        Column(Modifier.padding(12.dp)) {
            Text(book.title, style = MaterialTheme.typography.titleSmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            if (book.author.isNotEmpty()) Text(book.author, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
