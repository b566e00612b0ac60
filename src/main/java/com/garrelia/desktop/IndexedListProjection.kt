/*
 * Maps an index to the transform of that list element; out-of-range indices throw.
 */
package com.garrelia.desktop

class IndexedListProjection(private val transform: (Any) -> Any?, private val list: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(list[index])
}
