package com.garrelia.desktop

import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersBook
import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

class SendBookJob(
    private val library: LibraryController,
    private val book: ReadersBook,
    private val target: MessageTarget,
    private val text: String,
) {
    suspend fun runWith(scope: CoroutineScope) {
        // The target must be a MessageTarget.Friend, or the cast throws ClassCastException; text
        // becomes the recipient's name.
        library.lazyMarkup.loans.requestLoan(
            book.key,
            book.title,
            ReadersPerson(id = (target as MessageTarget.Friend).id, name = text),
        )
    }
}
