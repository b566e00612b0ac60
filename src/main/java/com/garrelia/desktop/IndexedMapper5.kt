/*
 * Maps an index to transform applied to the item at that index.
 */
package com.garrelia.desktop

class IndexedMapper5(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = transform(items[index])
}
