package com.garrelia.desktop

import com.garrelia.core.export.ImportedItem
import com.garrelia.core.export.ProgressTask
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import kotlin.jvm.internal.Ref

/** Background body of adding a book record to a book as another format or as its recording. */
internal class AddBookRecordJob(
    private val controller: LibraryController,
    private val item: ImportedItem,
    private val record: BookRecord,
    private val message: Ref.ObjectRef<String>,
    private val recordingId: Int?,
    private val flag: Ref.BooleanRef,
) {
    /** Imports the record, reports the outcome on [task] and returns the stored record. */
    suspend fun runWith(task: ProgressTask): BookRecord? {
        // The import runs first, so the message and flag are only set once it returns without
        // throwing.
        val stored = BookImporter.importBook(controller, item, record)
        // A non-null recordingId selects the recording wording; otherwise the record was added as
        // another format.
        message.element = if (recordingId != null) {
            Localizer.localize("Added to “%1$@” as its recording: play it from the book’s page, or read along with it.", record.title)
        } else {
            Localizer.localize("Added to “%1$@” as another of its formats.", record.title)
        }
        task.summary = message.element
        // Records whether the task was stopped, for the caller holding the shared Ref.
        flag.element = task.stopped
        return stored
    }
}
