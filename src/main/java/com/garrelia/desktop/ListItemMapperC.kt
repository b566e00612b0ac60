/*
 * Acts as an index function that applies transform to items at that index; out-of-range indexes
 * throw.
 */
package com.garrelia.desktop

class ListItemMapperC(private val transform: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    fun mapItemC(arg: Int): Any? = transform(items[arg])
    override fun invoke(index: Int): Any? = mapItemC(index)
}
