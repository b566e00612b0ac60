/*
 * Looks up the item at an index and returns transform applied to it.
 */
package com.garrelia.desktop

class IndexedMapper2(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = transform(items[index])
}
