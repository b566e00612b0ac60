package com.garrelia.desktop

private class IndexedListMapper(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        // index must be a Number that indexes list. Otherwise this throws a cast or bounds exception.
        return transform(list[(index as Number).toInt()])
    }
}
