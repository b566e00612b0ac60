/*
 * Orders records by series index, counting a missing index as 0.0.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class RatingComparator : Comparator<BookRecord> {
    override fun compare(a: BookRecord, b: BookRecord): Int = compareValues(a.seriesIndex ?: 0.0, b.seriesIndex ?: 0.0)
}
