/*
 * Holds a book's edit-form state (title, typed entries, source metadata, authors, series and an
 * optional cover) and passes it unchanged to FormSection.saveBook when run, returning that call's
 * update result.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garrelia.core.client.AttachedFile
import com.garrelia.core.client.BookMetadata
import com.garrelia.core.client.BookUpdater
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.CoroutineScope

/** Coroutine task: runs [FormSection.saveBook] with the book's form state. */
internal class LoadBookTask(
    private val manager: BookMetadataManager,
    private val record: BookRecord,
    private val title: MutableState<String>,
    private val entries: SnapshotStateList<TypedValueState>,
    private val source: MutableState<BookMetadata>,
    private val authors: MutableState<String>,
    private val series: MutableState<String>,
    private val cover: AttachedFile? = null,
) {
    suspend fun runSuspend(scope: CoroutineScope): BookUpdater.UpdateResult {
        // Exceptions, including cancellation, reach the caller, since this task sets no status of
        // its own.
        return FormSection.saveBook(manager, record, title, entries, source, authors, series, cover)
    }
}
