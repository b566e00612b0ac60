package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/** Reading tiers, each with the threshold it stands for. */
enum class ReadingTier(val threshold: Int) {
    Bookmark(5),
    Book(25),
    Shelf(125),
    Library(625);

    /** User-facing tier name. */
    fun label(): String = when (this) {
        Bookmark -> Localizer.localize("Bookmark")
        Book -> Localizer.localize("Book")
        Shelf -> Localizer.localize("Shelf")
        Library -> Localizer.localize("Library")
    }

    companion object TierBreakdown {
        /** Splits a total into counts per tier, largest tier first; tiers with no count are left out. */
        fun splitByTier(total: Int): Map<ReadingTier, Int> {
            // Negative totals count as zero and yield an empty map.
            var remaining = maxOf(total, 0)
            // Largest threshold first, greedily: 160 gives Shelf 1, Book 1, Bookmark 2; any
            // remainder under 5 is dropped.
            return entries.reversed().fold(mutableMapOf()) { acc, tier ->
                val count = remaining / tier.threshold
                if (count > 0) acc[tier] = count
                remaining %= tier.threshold
                acc
            }
        }
    }
}
