package com.garrelia.desktop

class ListItemMapperAlt(
    private val mapper: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    fun mapAt(index: Int): Any? {
        return mapper(list[index])
    }

    /**
     * The argument must be a Number; it is truncated to an Int list index.
     */
    override fun invoke(p1: Any?): Any? = mapAt((p1 as Number).toInt())
}
