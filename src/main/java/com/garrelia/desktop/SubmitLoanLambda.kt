/*
 * Submits a loan offer from form state and then clears a busy flag. An existing loan is resent
 * with sendOffer; otherwise a book is offered with offerBook to a given person or one looked up by
 * id. onDone runs only after sendOffer returns or offerBook reports success, and each path that
 * finishes without throwing sets flag to false.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ReadersLoan
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.SettingsTab
import com.garrelia.core.readers.BookFileSelector
import kotlinx.coroutines.CoroutineScope

class SubmitLoanLambda(
    private val loan: ReadersLoan?,
    private val loanManager: LoanManager,
    private val settings: List<SettingsTab>,
    private val formats: List<String>,
    private val onDone: () -> Unit,
    private val book: BookRecord?,
    private val person: ReadersPerson?,
    private val people: List<ReadersPerson>,
    private val idState: MutableState<Int?>,
    private val countState: MutableState<Int?>,
    private val flag: MutableState<Boolean>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        when {
            loan != null -> {
                // idState's value, which may be null, goes in as the third argument; onDone and
                // the flag reset run only if sendOffer returns without throwing.
                loanManager.loans.sendOffer(loan, getIntState(idState), settings, formats)
                onDone(); setFlagState(flag, false)
            }
            book != null -> {
                // An explicit person wins; otherwise countState's value selects the first person
                // whose id equals it, e.g. 7 picks the first entry with id 7.
                val target = person ?: people.firstOrNull { it.id == getCountState(countState) }
                if (target != null) {
                    val ok = loanManager.loans.offerBook(
                        bookId = BookFileSelector.recordKey(book),
                        title = book.title,
                        list = book.authors,
                        person = target,
                        expiryDays = getIntState(idState),
                        tags = settings,
                        formats = formats,
                    )
                    // Both outcomes clear the flag, but only success calls onDone, which runs
                    // before the flag changes.
                    if (ok) { onDone(); setFlagState(flag, false) } else setFlagState(flag, false)
                } else setFlagState(flag, false)
            }
            else -> setFlagState(flag, false)
        }
    }
}

private fun getIntState(state: MutableState<Int?>): Int? = state.value

private fun getCountState(state: MutableState<Int?>): Int? = state.value

private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
