/*
 * Offers a book to a person through the loans object reached from the desktop state, then writes
 * whether the offer succeeded into a Boolean Compose state, which the caller can observe.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.BookFileSelector
import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

private class SendBookToFriendLambda(
    private val library: DesktopState,
    private val record: BookRecord,
    private val person: ReadersPerson,
    private val copies: Int?,
    private val sentState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val loans = library.lazyMarkup.loans
        // The key is derived from the whole record by BookFileSelector, while title and authors
        // are passed as they are; a null copies value is forwarded unchanged.
        val bookKey = BookFileSelector.recordKey(record)
        // The two trailing parameters keep their default values.
        val outcome = loans.offerBook(
            bookKey,
            record.title,
            record.authors,
            person,
            copies
        )
        sentState.setFlagState(outcome)
    }
}

private fun MutableState<Boolean>.setFlagState(value: Boolean) {
    this.value = value
}
