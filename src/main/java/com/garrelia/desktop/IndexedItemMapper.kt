/*
 * Maps an index to mapper applied to the item at that position.
 */
package com.garrelia.desktop

class IndexedItemMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
