/*
 * Sorts books by updatedAt descending; a null timestamp counts as 0, so undated books follow any
 * positive one.
 */
package com.garrelia.core.home

import com.garrelia.core.model.BookRecord

class ReverseOrderComparator : Comparator<BookRecord> {
    override fun compare(
        a: BookRecord,
        b: BookRecord,
    ): Int {
        return compareValues(b.updatedAt ?: 0L, a.updatedAt ?: 0L)
    }
}
