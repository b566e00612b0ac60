package com.garrelia.core.siri

import com.garrelia.core.media.MediaKind2
import com.garrelia.core.media.TitleSorter
import com.garrelia.core.model.BookRecord
import kotlinx.serialization.Serializable

/**
 * A book as exported for Siri: its identifiers, display metadata and
 * whether it can be read or listened to.
 */
@Serializable
data class SpokenBook(
    val listID: String,
    val bookId: String,
    val title: String,
    val authors: List<String>,
    val canRead: Boolean,
    val canListen: Boolean,
    /** The book's declared languages; null when the record lists none. */
    val languages: List<String>? = null,
    /** The media kind of the book, if known. */
    val media: MediaKind2? = null,
) {
    companion object {
        /**
         * Builds the exported form of a record. An empty language list becomes null to match "none
         * listed", and media stays null when the record has no media.
         */
        fun fromRecord(record: BookRecord): SpokenBook = SpokenBook(
            listID = record.key,
            bookId = record.id,
            title = record.title,
            authors = record.authors,
            canRead = TitleSorter.hasTextFile(record),
            canListen = TitleSorter.hasAudioFile(record),
            languages = record.languages.ifEmpty { null },
            media = record.media?.kind
        )
    }
}
