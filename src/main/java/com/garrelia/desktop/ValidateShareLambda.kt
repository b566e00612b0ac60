/*
 * Requests a loan of a book for a person, using the reader's key and the book's title, through the
 * loans object reached from the desktop state, then stores the Boolean result in a Compose state.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersBook
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReadersReader
import kotlinx.coroutines.CoroutineScope

private class ValidateShareLambda(
    private val library: DesktopState,
    private val reader: ReadersReader,
    private val book: ReadersBook,
    private val person: ReadersPerson,
    private val validState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val loans = library.lazyMarkup.loans
        val valid = loans.requestLoan(reader.key, book.title, person)
        validState.setFlagState(valid)
    }
}

/**
 * Being private to this file, this helper does not clash with the same-named one in
 * SendBookToFriendLambda.kt.
 */
private fun MutableState<Boolean>.setFlagState(value: Boolean) {
    this.value = value
}
