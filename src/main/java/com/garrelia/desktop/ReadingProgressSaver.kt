package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.BookFileSelector
import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

/**
 * lambda: offers [record] to [person].
 */
class ReadingProgressSaver(
    private val appState: AppState,
    private val record: BookRecord,
    private val person: ReadersPerson,
    private val loanPeriod: Int?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(appState) {
            // The key is derived through BookFileSelector.recordKey, not read from the record; a null
            // loanPeriod is passed on unchanged.
            lazyMarkup.loans.offerBook(
                BookFileSelector.recordKey(record), record.title, record.authors, person, loanPeriod
            )
        }
    }
}
