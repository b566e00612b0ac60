/*
 * Orders triples by their String third element, descending, so "b" precedes "a".
 */
package com.garrelia.core.client

internal class ThirdElementComparator<T> : Comparator<Triple<Double, T, String>> {
    override fun compare(o1: Triple<Double, T, String>, o2: Triple<Double, T, String>) =
        o2.third compareTo o1.third
}
