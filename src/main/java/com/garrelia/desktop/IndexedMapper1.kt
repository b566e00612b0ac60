/*
 * Maps an index to transform's result for the item at that index.
 */
package com.garrelia.desktop

class IndexedMapper1(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = transform(items[index])
}
