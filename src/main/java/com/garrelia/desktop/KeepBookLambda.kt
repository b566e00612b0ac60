/*
 * Imports a top-list book and reports the outcome in the app's status message, naming the imported
 * record's title on success.
 */
package com.garrelia.desktop

import com.garrelia.core.home.TopBook
import com.garrelia.core.localization.Localizer.localize as t
import kotlinx.coroutines.CoroutineScope

internal class KeepBookLambda(
    private val state: AppState,
    private val book: TopBook,
) {
    suspend fun runWithScope(scope: CoroutineScope) {
        // runCatching turns any exception from the import into the failure branch, whose text
        // falls back to a localized default when the error has no message.
        runCatching { state.topListViewModel.importBook(book) }
            .onSuccess { record ->
                state.statusMessage = t("“%1\$@” is on your Want to Read.", record.title)
            }
            .onFailure { error ->
                state.statusMessage = error.message ?: t("The book could not be kept.")
            }
    }
}
