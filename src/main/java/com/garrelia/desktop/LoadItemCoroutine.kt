/*
 * Opens the session's book through the controller and returns it, turning a null result into an
 * IllegalStateException with a localized message.
 */
package com.garrelia.desktop

import com.garrelia.core.epub.Book
import com.garrelia.core.localization.Localizer
import kotlinx.coroutines.CoroutineScope

class LoadItemCoroutine(
    private val controller: com.garrelia.desktop.LibraryController,
    private val session: ReadingSession
) {
    suspend fun runSuspend(scope: CoroutineScope): Book {
        return controller.openReader(session) ?: throw IllegalStateException(Localizer.localize("The file could not be read."))
    }
}
