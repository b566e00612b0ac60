/*
 * Applies transform to the list element at a Number index; toInt truncates, so 2.7 reads index 2.
 */
package com.garrelia.desktop

class MappedListGetter(val transform: Function1<Any?, Any?>, val list: List<*>) :
    Function1<Any?, Any?> {
    fun invoke(i: Int): Any? {
        return transform(list[i])
    }

    override fun invoke(value: Any?): Any? = invoke((value as Number).toInt())
}
