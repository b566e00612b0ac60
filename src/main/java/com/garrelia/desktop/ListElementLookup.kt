/*
 * Maps an index to a transformed element of a list.
 */
package com.garrelia.desktop

class ListElementLookup(
    private val transform: (Any?) -> Any?,
    private val list: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = transform(list[index])
}
