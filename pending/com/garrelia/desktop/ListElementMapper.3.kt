package com.garrelia.desktop

class ListElementMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<*>,
) : Function1<Int, Any?> {
    /**
     * Index outside list throws IndexOutOfBoundsException; null elements reach transform as null.
     */
    override fun invoke(index: Int) = transform(list[index])
}
