package com.garrelia.desktop

// Applies the function to the list item at the given index.
class IndexedItemMapper<T>(
    private val function: (T) -> Any?,
    private val list: List<T>
) : (Int) -> Any? {
    /**
     * No bounds check is made, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = function(list[index])
}
