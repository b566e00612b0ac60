package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.media.BookVersionMatcher
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.CoroutineScope

/**
 * Asks the session's page provider about the two books; a result is stored as the pending pair via
 * [setPendingPair], otherwise [onNoMatch] runs and the second book is opened.
 */
internal class BookPairLoader(
    private val session: ReaderSession,
    private val first: BookRecord,
    private val second: BookRecord,
    private val onNoMatch: () -> Unit,
    private val pendingState: MutableState<Pair<BookRecord, String>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val provider = session.pageProvider
        val match = provider.checkAndPrompt(
            BookVersionMatcher.getLanguageCodes(first),
            BookVersionMatcher.getLanguageCodes(second),
            first.title,
            second.title,
        )
        // On a match, neither onNoMatch nor openBook runs; the pending pair holds the second book
        // with the returned string.
        if (match != null) {
            pendingState.value = second to match
            return
        }

        // onNoMatch runs before the second book is opened.
        onNoMatch()
        session.openBook(second)
    }
}
