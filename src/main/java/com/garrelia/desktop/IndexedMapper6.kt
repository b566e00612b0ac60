/*
 * Looks up the item at an index and returns what transform makes of it.
 */
package com.garrelia.desktop

class IndexedMapper6(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = transform(items[index])
}
