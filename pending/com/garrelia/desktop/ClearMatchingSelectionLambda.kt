package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ClearMatchingSelectionLambda(
        private val pages: PageSource?,
        private val app: AppState,
        private val book: BookSession,
        private val flag: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Acts only with pages present and the filter on this book; clears chapters, then sets
        // ready.
        if (pages != null && app.searchFilter == book.book.key) {
            app.filterChapters = null
            setReady(flag, true)
        }
    }
}
