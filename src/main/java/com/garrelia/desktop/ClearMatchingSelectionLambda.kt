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
        // Acts only with pages present and this book asked to open with the markup tools out
        // ("Write…"); takes that request, then sets ready.
        if (pages != null && app.takeWriteNext(book.book)) {
            setReady(flag, true)
        }
    }
}
