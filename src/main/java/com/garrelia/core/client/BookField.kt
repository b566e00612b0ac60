/*
 * Lists the editable book metadata fields, and gives each one a display label by passing a fixed
 * English key to Localizer.localize every time the label is read.
 */
package com.garrelia.core.client

import com.garrelia.core.localization.Localizer

enum class BookField {
    title,
    authors,
    description,
    tags,
    series,
    publisher,
    publishedDate,
    rating,
    languages,
    cover,
    identifiers;

    /**
     * The when covers every constant and has no else branch, so a constant added without a label
     * here fails to compile.
     */
    val label: String
        get() {
            return when (this) {
                title -> Localizer.localize("Title")
                authors -> Localizer.localize("Authors")
                description -> Localizer.localize("Description")
                tags -> Localizer.localize("Tags")
                series -> Localizer.localize("Series")
                publisher -> Localizer.localize("Publisher")
                publishedDate -> Localizer.localize("Published Date")
                rating -> Localizer.localize("Rating")
                languages -> Localizer.localize("Languages")
                cover -> Localizer.localize("Cover")
                identifiers -> Localizer.localize("Identifiers")
            }
        }
}
