/*
 * Builds the manuscript for a book and, if that succeeds, pushes a manuscript screen through the
 * dispatcher.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.CoroutineScope

/** Prepare the manuscript for the book, then show it. */
class ManuscriptJob(
    private val app: AppState,
    private val record: BookRecord,
    private val dispatcher: ActionDispatcher,
) {
    suspend fun runSuspend(scopes: CoroutineScope) {
        val manuscript = scopes.runCatching { openManuscript(app, record) }
            .getOrElse { error ->
                app.showError(Localizer.localize("The manuscript could not be made: %1\$@", error.message))
                // Any failure, including cancellation, is shown as an error and ends the job here,
                // so no screen is added.
                return
            }
        dispatcher.addItem(
            DesktopScreen.Manuscript(manuscript),
        )
    }
}
