package com.garrelia.desktop

private class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // p1 must be a Number that indexes list. Otherwise this throws a cast or bounds exception.
        return transform(list[(p1 as Number).toInt()])
    }
}
