package com.garrelia.desktop

private class IndexedListLookup(
    private val transform: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Throws unless p1 is a Number within list's bounds. The element found is then
        // transformed.
        return transform(list[(p1 as Number).toInt()])
    }
}
