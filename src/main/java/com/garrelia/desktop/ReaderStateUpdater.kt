/*
 * Requests a loan of a book for a person through the app state's loans, as a suspend callback.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersBook
import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

/**
 * lambda: requests a loan of [book] for [person].
 */
class ReaderStateUpdater(
    private val appState: AppState,
    private val book: ReadersBook,
    private val person: ReadersPerson
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(appState) {
            // Only the book's key and title are passed on, along with the person.
            lazyMarkup.loans.requestLoan(book.key, book.title, person)
        }
    }
}
