/*
 * Returns transform's result for the item found at the given index.
 */
package com.garrelia.desktop

class IndexedMapper4(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = transform(items[index])
}
