package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garrelia.core.client.AttachedFile
import com.garrelia.core.client.BookMetadata
import com.garrelia.core.client.BookUpdater
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.model.BookRecord

/** The book details form: saving what was typed into it where the book's library keeps it. */
internal object FormSection {
    /**
     * Saves [source]'s details with the typed [title], [authors] (separated by &), [series] and
     * each of [entries] (its type names the field), and [cover] when a picture was chosen, through
     * [manager] into [record]'s library.
     */
    suspend fun saveBook(
        manager: BookMetadataManager,
        record: BookRecord,
        title: MutableState<String>,
        entries: SnapshotStateList<TypedValueState>,
        source: MutableState<BookMetadata>,
        authors: MutableState<String>,
        series: MutableState<String>,
        cover: AttachedFile? = null,
    ): BookUpdater.UpdateResult {
        val edited = source.value.copy()
        edited.title = title.value
        edited.authors = authors.value
        edited.series = series.value
        for (entry in entries) edited.setValue(entry.value, entry.type)
        return manager.applyMetadata(edited, record, cover, record.media ?: MediaInfo(MediaKind2.audiobook, emptyList()))
    }
}
