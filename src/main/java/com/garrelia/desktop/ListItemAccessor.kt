package com.garrelia.desktop

/**
 * Content type for the lazy list item at the given index: reads the item and always returns null.
 */
class ListItemAccessor(private val items: List<AnnotationItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemAt(index)

    fun itemAt(index: Int): Any? {
        // An index outside the list still throws, although the item itself is discarded.
        items[index]
        return null
    }
}
