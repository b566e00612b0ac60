/*
 * Applies the function to the list element at the given index; an index outside the list throws.
 */
package com.garrelia.desktop

class ListIndexGetter(
    private val function: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return function(list[index])
    }
}
