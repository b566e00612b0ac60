/*
 * Renders one book cover in a lazy row: renderItem looks up the book by index and wraps its cover
 * card in a context-menu area.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

class CoverRowItemContent(
    private val books: List<BookRecord>,
    private val isPhone: Boolean,
    private val library: LibraryController,
    private val dispatcher: ActionDispatcher,
    private val selected: androidx.compose.runtime.MutableState<BookRecord?>,
    private val pending: androidx.compose.runtime.MutableState<BookRecord?>,
) {
    @androidx.compose.runtime.Composable
    fun renderItem(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // index must lie within books, or this throws.
        val book = books[index]
        val menu =
            androidx.compose.runtime.remember(isPhone, library, book, dispatcher) {
                ContextMenuItemsProvider(isPhone, library, book, dispatcher, selected, pending)
            }
        keyedContextMenuArea(menu) {
            CoverRowContent(isPhone, library, book, dispatcher).drawCoverCard()
        }
    }
}
