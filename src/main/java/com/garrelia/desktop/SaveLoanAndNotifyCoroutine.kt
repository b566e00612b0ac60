/*
 * Adds the loan to the library with both states' values as they are when runSuspend runs, then
 * calls onDone after addToLibrary returns without throwing.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersLoan

class SaveLoanAndNotifyCoroutine(private val controller: LibraryController, private val loan: ReadersLoan, private val textState: MutableState<String>, private val stringState: MutableState<String>, private val onDone: () -> Unit) {

    suspend fun runSuspend() {
        controller.lazyMarkup.loans.addToLibrary(loan, textState.value, stringState.value)
        onDone()
    }
}
