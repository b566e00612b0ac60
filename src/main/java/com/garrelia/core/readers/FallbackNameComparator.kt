/*
 * Breaks the wrapped comparator's ties by natural string order, giving a total ordering.
 */
package com.garrelia.core.readers

import java.util.Comparator

class FallbackNameComparator(
    private val primary: Comparator<String>,
) : Comparator<String> {
    override fun compare(o1: String?, o2: String?): Int {
        val result = primary.compare(o1, o2)
        return if (result != 0) result else compareValues(o1, o2)
    }
}
