/*
 * Works as a function from a numeric index to mapper(list[index]); any Number is truncated with
 * toInt.
 */
package com.garrelia.desktop

class ListItemMapper(
    private val mapper: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    fun mapAt(index: Int): Any? {
        return mapper(list[index])
    }

    override fun invoke(index: Any?): Any? = mapAt((index as Number).toInt())
}
