/*
 * Asks the controller's loan manager to lend the selected book to a friend.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersBook
import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

class BookSubmitLambda(
    private val indices: List<Int>,
    private val state: MutableState<List<ReadersBook>>,
    private val controller: LibraryController,
    private val friend: MessageTarget.Friend,
    private val name: String,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Only the first selected index is used, and an empty indices list throws here.
        val book = state.value[indices[0]]
        val manager = controller.lazyMarkup.loans
        // The person gets the friend's id but the passed-in name, not a name taken from the
        // friend.
        val person = ReadersPerson(id = friend.id, name = name)
        manager.requestLoan(book.key, book.title, person)
    }
}
