package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.HighlightsFile
import java.util.UUID

/**
 * Notes and highlights read from a file and waiting for the reader to choose the books they go
 * to; shown by [NotesImportDialog] while it is the app's [LibraryController.deferredReader].
 * [forBook] is true when they were read for the book open in the reader.
 */
class ChooserState(val entries: List<ChooserItem>, val forBook: Boolean = false) {
    /** Tells one arrival from the next, so that the dialog starts afresh for each. */
    val id: String = UUID.randomUUID().toString()

    /** One book's notes in the file, and the library book they were matched to; null when none was. */
    class ChooserItem(val file: HighlightsFile, val book: BookRecord?) {
        /** The entry's own key among the arrival's entries. */
        val entryId: String = UUID.randomUUID().toString()

        val key: String get() = entryId
    }
}
