/*
 * Holds one serializable book entry of a read list; fromRecord builds one from a BookRecord.
 */
package com.garrelia.core.home

import com.garrelia.core.model.BookRecord
import kotlinx.serialization.Serializable

@Serializable
data class ReadListItem(
    val book: String,
    val bookID: String,
    val title: String,
    val authors: List<String> = emptyList(),
    val addedAt: Long = 0L,
) {
    companion object {
        /**
         * Maps record.key to book and record.id to bookID; the caller supplies addedAt.
         */
        fun fromRecord(record: BookRecord, addedAt: Long) = ReadListItem(
            book = record.key,
            bookID = record.id,
            title = record.title,
            authors = record.authors,
            addedAt = addedAt,
        )
    }
}
