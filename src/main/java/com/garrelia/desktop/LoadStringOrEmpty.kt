/*
 * Reads the book's text at the index held in the state, and falls back to an empty string if
 * extraction throws.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.epub.Book
import kotlinx.coroutines.CoroutineScope

class LoadStringOrEmpty(
    private val book: Book,
    private val state: MutableState<Int>
) {
    suspend fun runSuspend(scope: CoroutineScope): String {
        return runCatching {
            HtmlTextParser.textAt(book, state.value)
        }.getOrDefault("")
    }
}
