package com.garrelia.core.reader

import com.garrelia.core.localization.Localizer
import com.garrelia.core.search.TextMatch

/** The place line shown above a found passage. */
object HighlightFormatter {
    /**
     * Where [match] is in its book: the page in a paged book ([isPaged], where the chapter index
     * is the page's), else the chapter's heading or its number.
     */
    fun placeLabel(match: TextMatch, isPaged: Boolean): String? = when {
        isPaged -> Localizer.localize("Page %1\$@", match.chapter + 1)
        !match.heading.isNullOrBlank() -> match.heading
        else -> Localizer.localize("Chapter %1\$@", match.chapter + 1)
    }

    /** [placeLabel] of a chapter, led by the book's title when [showLocation] (a match of many books). */
    fun format(match: TextMatch, showLocation: Boolean): String? {
        val place = placeLabel(match, isPaged = false)
        return if (showLocation && match.title.isNotBlank()) "${match.title} · $place" else place
    }
}
