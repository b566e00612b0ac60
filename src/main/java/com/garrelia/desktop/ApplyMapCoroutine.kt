/*
 * Loads the stored markup for the session's book key and file format from the controller's store,
 * then hands it to the page editor.
 */
package com.garrelia.desktop

import com.garrelia.core.markup.PageEditor
import kotlinx.coroutines.CoroutineScope

class ApplyMapCoroutine(
    private val pageEditor: PageEditor,
    private val controller: LibraryController,
    private val session: ReadingSession
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        pageEditor.loadStoredPages(controller.markupStore.load(session.book.key, session.file.formatName))
    }
}
