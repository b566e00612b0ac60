package com.garrelia.core.media

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord

/** The media type of a record, or null for audiobooks and records without media. */
fun mediaTypeOf(record: BookRecord): MediaType? {
    val kind = record.media?.kind ?: return null
    // Audiobooks count as having no media type, so deleteErrorMessage gives them the book wording,
    // as it does records without media.
    return if (kind == MediaType.audiobook) null else kind
}

fun deleteErrorMessage(record: BookRecord): String =
    when (mediaTypeOf(record)) {
        MediaType.album -> Localizer.localize("Could not delete the album")
        MediaType.series -> Localizer.localize("Could not delete the TV show")
        MediaType.movie -> Localizer.localize("Could not delete the movie")
        else -> Localizer.localize("Could not delete the book")
    }
