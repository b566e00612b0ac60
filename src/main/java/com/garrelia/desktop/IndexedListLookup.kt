package com.garrelia.desktop

private class IndexedListLookup(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        // Throws unless index is a Number within list's bounds. The element found is then
        // transformed.
        return transform(list[(index as Number).toInt()])
    }
}
