/*
 * Parses the book's text blocks at the index held in the state, and returns an empty list if
 * parsing throws.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.epub.Book
import kotlinx.coroutines.CoroutineScope

class LoadListOrEmpty(
    private val book: Book,
    private val state: MutableState<Int>
) {
    suspend fun runSuspend(scope: CoroutineScope): List<TextBlock> {
        return runCatching {
            HtmlTextParser.parseBlockAt(book, state.value)
        }.getOrElse { emptyList() }
    }
}
