package com.garrelia.desktop

import com.garrelia.core.readers.ClubPost

/** Orders indexed posts by total count, highest first. */
class PostIndexComparator : Comparator<IndexedValue<ClubPost>> {
    /**
     * Arguments are swapped for descending order: counts 2, 9, 5 sort as 9, 5, 2.
     */
    override fun compare(a: IndexedValue<ClubPost>, b: IndexedValue<ClubPost>): Int =
        compareValues(b.value.totalReactions(), a.value.totalReactions())
}
