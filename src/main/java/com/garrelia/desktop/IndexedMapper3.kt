/*
 * Maps an index to transform of the list's item there; bad indices throw.
 */
package com.garrelia.desktop

class IndexedMapper3(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = transform(items[index])
}
