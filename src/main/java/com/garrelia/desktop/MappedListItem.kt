/*
 * Works like MappedListGetter: toInt truncates the Number index, then transform maps that element.
 */
package com.garrelia.desktop

class MappedListItem(val transform: Function1<Any?, Any?>, val list: List<*>) :
    Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())

    fun invoke(i: Int): Any? {
        return transform(list[i])
    }

}
