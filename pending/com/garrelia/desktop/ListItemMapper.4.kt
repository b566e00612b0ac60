package com.garrelia.desktop

// Applies the function to the list item at the given index.
class ListItemMapper<T>(
    private val function: (T) -> Any?,
    private val list: List<T>
) : (Int) -> Any? {
    /**
     * An index outside the list throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = function(list[index])
}
