/*
 * Maps a numeric index, truncated with toInt, to the mapper's result for that list element.
 */
package com.garrelia.desktop

class ListItemMapperAlt(
    private val mapper: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    fun mapAt(index: Int): Any? {
        return mapper(list[index])
    }

    override fun invoke(index: Any?): Any? = mapAt((index as Number).toInt())
}
