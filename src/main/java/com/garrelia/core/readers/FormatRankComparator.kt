/*
 * Orders format names by their position in BookFormats.preferredFormats, ignoring case.
 */
package com.garrelia.core.readers

import java.util.Comparator

class FormatRankComparator() : Comparator<String> {
    override fun compare(o1: String?, o2: String?): Int {
        val indexLeft = BookFormats.preferredFormats.indexOf(o1?.lowercase())
        // Unlisted or null names get rank 8, the list size, so "pdf" (rank 4) sorts before "fb2".
        val left = if (indexLeft < 0) BookFormats.preferredFormats.size else indexLeft
        val indexRight = BookFormats.preferredFormats.indexOf(o2?.lowercase())
        val right = if (indexRight < 0) BookFormats.preferredFormats.size else indexRight
        return compareValues(left, right)
    }
}
