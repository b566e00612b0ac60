/*
 * Returns the transform of the item at the given index, recomputed each call.
 */
package com.garrelia.desktop

private class IndexedItemMapper3<T, R>(private val transform: (T) -> R, private val items: List<T>) : (Int) -> R {
    override fun invoke(index: Int): R = transform(items[index])
}
