/*
 * Orders WordsRun items by ascending start value, for sorting runs.
 */
package com.garrelia.core.markup

class AscendingIntKeyComparator<T> : Comparator<WordsRun> {
    override fun compare(a: WordsRun, b: WordsRun): Int {
        return compareValues(a.start, b.start)
    }
}
