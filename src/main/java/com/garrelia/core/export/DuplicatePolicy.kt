/*
 * Lists four ways to handle a book the library already holds; each label is looked up through
 * Localizer anew on every read, not stored.
 */
package com.garrelia.core.export

import com.garrelia.core.localization.Localizer

/** What to do with a book the library already has. */
enum class DuplicatePolicy {
    skip,
    addMissingFormats,
    keepBoth,
    replace;

    val label: String
        get() = when (this) {
            skip -> Localizer.localize("Skip It")
            addMissingFormats -> Localizer.localize("Add Only the Formats It Lacks")
            keepBoth -> Localizer.localize("Keep Both")
            replace -> Localizer.localize("Replace Its Files and Details")
        }
}
