/*
 * Function wrapper over a list: invoke converts a Number to Int, then returns transform of that
 * element.
 */
package com.garrelia.desktop

class ListElementTransform(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    fun mapAt(index: Int): Any? = transform(list[index])

    override fun invoke(index: Any?): Any? = mapAt((index as Number).toInt())
}
