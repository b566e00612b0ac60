/*
 * Exposes transform(list[i]) as a function; invoke truncates a Number argument to Int, so 2.7
 * reads index 2.
 */
package com.garrelia.desktop

class ListElementMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    fun mapAt(index: Int): Any? = transform(list[index])

    override fun invoke(index: Any?): Any? = mapAt((index as Number).toInt())
}
