/*
 * The same index-to-mapped-item lookup, but mapper results must be non-null.
 */
package com.garrelia.desktop

class IndexedItemMapperAlt(
    private val mapper: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = mapper(items[index])
}
