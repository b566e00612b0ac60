package com.garrelia.desktop

class ListIndexMapper(
    private val function: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie in 0 until list size, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return function(list[index])
    }
}
