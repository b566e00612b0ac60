package com.garrelia.desktop

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope

// Registers drop handling on the window, then opens the given paths or,
// if there are none, the library.
class WindowSetupLambda(
    private val windowScope: FrameWindowScope,
    private val paths: List<String>,
    private val controller: LibraryController,
    private val navigation: ActionDispatcher,
) {
    suspend fun runAction(scope: CoroutineScope) {
        val w = windowScope.window
        // Drop handling is registered before any paths load. The first lambda is called with each
        // URL and the second with the dropped files.
        WindowDialogs.registerDropTargets(w, { url -> controller.importLink(url) }) { files ->
            // Notes files (calibre highlights, highlights JSON, Kindle clippings) and zips of them
            // go to the notes chooser; everything else is added to the library.
            val (notes, others) = files.partition { isNotesFile(it) || isNotesArchive(it) }
            notes.forEach { controller.importNotesFile(it) }
            BookImporter.addFiles(controller, others)
        }
        // Startup paths take precedence, and the last book reopens only when none were given.
        if (paths.isNotEmpty()) {
            controller.handleLaunchArguments(paths, navigation)
        } else {
            controller.resumeLastBook()
        }
    }
}
