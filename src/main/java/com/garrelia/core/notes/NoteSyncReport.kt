package com.garrelia.core.notes

import com.garrelia.core.localization.Localizer

/**
 * Outcome of a sync pass, phrased for a status line: a summary of what was
 * fetched from the server ([fetched]) plus how many local notes were sent up
 * ([sent]). Empty means "nothing new".
 */
data class NoteSyncReport(
    val fetched: NoteChangeDetector.Changes = NoteChangeDetector.Changes(),
    val sent: Int = 0,
) {
    /** User-facing label for a status line, e.g. "From the server: 2 new, 1 changed. 2 sent to the server." */
    fun describe(): String {
        val parts = ArrayList<String>()
        // Only non-empty lists get a clause, so counts of zero are never shown.
        if (fetched.added.isNotEmpty()) parts += Localizer.localize("%1\$@ new", fetched.added.size)
        if (fetched.updated.isNotEmpty()) parts += Localizer.localize("%1\$@ changed", fetched.updated.size)
        if (fetched.removed.isNotEmpty()) parts += Localizer.localize("%1\$@ removed", fetched.removed.size)
        val fetchedPart =
            if (parts.isEmpty()) {
                Localizer.localize("Nothing new from the server.")
            } else {
                Localizer.localize("From the server: %1\$@.", parts.joinToString(", "))
            }
        // The send clause is added only for a positive count. For example, nothing fetched and 3
        // sent gives "Nothing new from the server. 3 sent to the server."
        return if (sent > 0) fetchedPart + " " + Localizer.localize("%1\$@ sent to the server.", sent) else fetchedPart
    }
}
