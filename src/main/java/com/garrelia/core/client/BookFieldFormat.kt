/*
 * Turns a metadata lookup result into display text: formatField renders one chosen field, and
 * formatSummary builds a compact line joined by " · ". Both functions only read the MetadataResult
 * and keep no state.
 */
package com.garrelia.core.client

import com.garrelia.core.localization.Localizer

fun formatField(m: MetadataResult, field: BookField): String = when (field) {
    BookField.title -> m.title
    BookField.authors -> m.authors.joinToString(" & ")
    BookField.description -> HtmlHelper.htmlToText(m.description.orEmpty())
    BookField.tags -> m.tags.joinToString(", ")
    // A null index drops the "#" part and a null series leaves only "#index", so both null give an
    // empty string.
    BookField.series -> listOfNotNull(m.series, m.seriesIndex?.let { "#$it" }).joinToString(" ")
    BookField.publisher -> m.publisher.orEmpty()
    BookField.publishedDate -> m.publishedDate.orEmpty()
    // Rating counts stars, so 3 gives three stars and 0 gives an empty string.
    BookField.rating -> "★".repeat(m.rating)
    BookField.languages -> m.languages.joinToString(", ")
    BookField.cover -> Localizer.localize("Replace the cover with the image above")
    BookField.identifiers -> m.identifiers.joinToString(", ") { "${it.type}: ${it.value}" }
}

/** One-line summary: publisher, date, first language, ISBN and star rating, where present. */
fun formatSummary(m: MetadataResult): String {
    // Only the first identifier whose type is exactly lowercase "isbn" is shown; listOfNotNull
    // below skips every absent part, so no empty segments appear.
    val isbn = m.identifiers.firstOrNull { it.type == "isbn" }
    return listOfNotNull(
        m.publisher,
        m.publishedDate,
        m.languages.firstOrNull(),
        isbn?.let { "ISBN ${it.value}" },
        if (m.rating > 0) "★".repeat(m.rating) else null
    ).joinToString(" · ")
}
