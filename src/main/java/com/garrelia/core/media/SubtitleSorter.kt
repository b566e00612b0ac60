package com.garrelia.core.media

import com.garrelia.core.model.NaturalOrder

/**
 * Episode-aware subtitle ordering: items whose match key names the same
 * episode/season as the given key come first, the rest keep natural order.
 */
object SubtitleSorter {
    /**
     * Sorts [items] so that those whose [matchKey] names the same episode as [key]
     * come first; ties are broken by the natural order of [sortKey].
     */
    fun <T> sortMatchingFirst(
        key: String,
        items: List<T>,
        sortKey: (T) -> String,
        matchKey: (T) -> String,
    ): List<T> =
        items.sortedWith(ChainedComparator(MatchFirstComparator(key, matchKey), sortKey))

    /** Stable partition lifted to a comparator: episode-matching items first. */
    private class MatchFirstComparator<T>(
        private val key: String,
        private val keyOf: (T) -> String,
    ) : Comparator<T> {
        // All matching items rank 0 and compare equal here, leaving their order to
        // ChainedComparator.
        override fun compare(a: T, b: T): Int {
            val ra = if (isSameEpisode(key, keyOf(a))) 0 else 1
            val rb = if (isSameEpisode(key, keyOf(b))) 0 else 1
            return compareValues(ra, rb)
        }
    }

    private class ChainedComparator<T>(
        private val first: Comparator<T>,
        private val keyOf: (T) -> String,
    ) : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val c = first.compare(a, b)
            // The natural order of sortKey decides within each group. sortedWith is stable, so
            // equal keys keep their input order.
            return if (c != 0) c else NaturalOrder.compareNatural(keyOf(a), keyOf(b))
        }
    }

    /**
     * Two names match when they parse to the same (season, episode) pair — same
     * season + episode number, ignoring the title. Season defaults to 1 when absent.
     */
    fun isSameEpisode(name: String, other: String): Boolean {
        val a = MediaNameParser.parseEpisode(name) ?: return false
        val b = MediaNameParser.parseEpisode(other) ?: return false
        // A missing season counts as 1, so "E03" matches "S01E03" but not "S02E03". A name that
        // does not parse never matches, even itself.
        return a.number == b.number && (a.season ?: 1) == (b.season ?: 1)
    }
}
