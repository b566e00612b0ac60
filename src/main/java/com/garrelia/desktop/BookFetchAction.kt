package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersMessage
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches the file of [message] and hands it to [deleteTempFile]; shows an error through
 * [libraryController] when the file could not be fetched.
 */
internal class BookFetchAction(
    private val libraryController: LibraryController,
    private val message: ReadersMessage,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val tempFile = loadAttachmentFile(libraryController, message)
        // A null file means fetching failed; only then is the error shown, and nothing is passed
        // to deleteTempFile.
        if (tempFile != null) {
            tempFile.delete()
        } else {
            libraryController.showErrorMessage(
                Localizer.localize("The file could not be fetched."),
            )
        }
    }
}
