/*
 * Defines the two duplicate-matching modes, each with a stored key and a localized label.
 */
package com.garrelia.core.store

import com.garrelia.core.localization.Localizer

/** How duplicates are matched. */
enum class DuplicateMatch(val key: String) {
    titleAndAuthor("titleAndAuthor"),
    title("title");

    val label: String get() = when (this) {
        titleAndAuthor -> Localizer.localize("Same Title and Author")
        title -> Localizer.localize("Same Title")
    }

    companion object {
        /**
         * A null or unmatched key falls back to titleAndAuthor.
         */
        fun fromKey(key: String?): DuplicateMatch =
            entries.firstOrNull { it.key == key } ?: titleAndAuthor
    }
}
