/*
 * Draws one book of a lazy list as a 130dp-wide column holding a cover, the title, an optional
 * author line and a rating bar. Clicking anywhere in the column runs a SelectBookAction, which
 * writes that book into the shared mutable state, so any code reading that state sees the chosen
 * book. The cover bitmap is loaded asynchronously by the book's cover key. Until it arrives, or
 * when there is no key, only a tinted rounded box is drawn.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.produceState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.readers.ReadersBook
import androidx.compose.material3.Text

class BookListItemContent(
    private val list: List<ReadersBook>,
    private val state: MutableState<ReadersBook?>,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must lie within the list, or list[index] throws.
        val book = list[index]
        // The click handler is only recreated when the book instance changes
        val onSelect = remember(book) { SelectBookAction(book, state) }
        Column(
            modifier = Modifier.width(130.dp).clickable(onClick = onSelect)
    ) {
        // A 2:3 aspect ratio on the 130dp width makes the cover 195dp tall.
        ReadersBookCover(
            book = book,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
        )
        Spacer(Modifier.height(6.dp))
        // Long titles wrap to at most two lines and then end in an ellipsis.
        Text(
            text = book.title,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Authors are joined with ", " (two authors give "A, B"), and an empty list drops the line
        // entirely rather than leaving a blank line.
        if (book.authors.isNotEmpty()) {
            Text(
                text = book.authors.joinToString(", "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        RatingBar(book.resolveWork)
        }
    }
}

/** A readers' book's cover, fetched from the readers' service by its cover key; a tinted box until then. */
@Composable
fun ReadersBookCover(book: ReadersBook, modifier: Modifier = Modifier) {
    val app = LocalAppState.current
    // The state restarts from null whenever book.cover changes, and a null cover key keeps it
    // null.
    val cover = produceState<ImageBitmap?>(null, book.cover) {
        value = book.cover?.let { app.readingLists.loadBitmap(it) }
    }.value
    // The clip rounds both the background and the image, so the placeholder and the loaded cover
    // share the same rounded shape.
    Box(modifier.clip(RoundedCornerShape(4.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
        // Crop scales the bitmap to fill the box and trims whatever overflows.
        cover?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}
