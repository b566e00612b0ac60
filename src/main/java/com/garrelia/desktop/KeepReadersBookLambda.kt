package com.garrelia.desktop

import com.garrelia.core.home.TopBook
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersBook
import kotlinx.coroutines.CoroutineScope

internal class KeepReadersBookLambda(
    private val library: DesktopState,
    private val book: ReadersBook,
    private val session: ReadersSession
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Rank 0 and only the first author, or an empty string when the book lists none.
        val imported = TopBook(
            rank = 0,
            title = book.title,
            author = book.authors.firstOrNull().orEmpty()
        )
        // runCatching turns any thrown exception into a failed result, so exactly one of the two
        // messages below is set.
        val result = runCatching { library.topListViewModel.importBook(imported) }
        if (result.isSuccess) {
            session.statusMessage = (
                Localizer.localize("\u201c%1\$@\u201d is on your Want to Read.", book.title)
            )
        }
        result.exceptionOrNull()?.let { error ->
            val message = error.message
                ?: Localizer.localize("The book could not be kept.")
            session.statusMessage = message
        }
    }
}
