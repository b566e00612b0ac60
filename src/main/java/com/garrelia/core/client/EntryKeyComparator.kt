/*
 * Orders map entries by key, in ascending natural String order.
 */
package com.garrelia.core.client

internal class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(e1: Map.Entry<String, T>, e2: Map.Entry<String, T>) =
        e1.key compareTo e2.key
}
