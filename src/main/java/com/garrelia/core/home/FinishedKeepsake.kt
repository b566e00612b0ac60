package com.garrelia.core.home

import com.garrelia.core.model.BookRecord
import kotlinx.serialization.Serializable

/**
 * A keepsake for a finished book — just a title and authorship.
 */
@Serializable
data class FinishedKeepsake(
    val title: String,
    val authors: List<String> = emptyList(),
) {
    /**
     * Only the record's title and authors are carried over; the keepsake has no other fields.
     */
    companion object {
        /** Builds the keepsake from a shelf record — its [BookRecord] already carries the metadata. */
        fun fromRecord(record: BookRecord): FinishedKeepsake =
            FinishedKeepsake(title = record.title, authors = record.authors)
    }
}
