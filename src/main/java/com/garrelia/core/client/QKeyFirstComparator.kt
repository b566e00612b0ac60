/*
 * Puts the entry keyed "q" before all others; any other keys tie.
 */
package com.garrelia.core.client

internal class QKeyFirstComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(e1: Map.Entry<String, T>, e2: Map.Entry<String, T>) =
        (e2.key == "q") compareTo (e1.key == "q")
}
