package com.garrelia.desktop

/**
 * Maps an index to transform(items[index]). An out-of-range index throws
 * IndexOutOfBoundsException.
 */
class ListItemMapperAlt(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    fun mapItemAlt(arg: Int): Any? = transform(items[arg])
    override fun invoke(p1: Int): Any? = mapItemAlt(p1)
}
