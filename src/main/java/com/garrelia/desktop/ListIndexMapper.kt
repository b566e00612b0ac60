package com.garrelia.desktop

/** Lambda mapping an index to transform(list[index]). */
private class ListIndexMapper(
    private val transform: (Any) -> Any?,
    private val list: List<Any>,
) : (Int) -> Any? {
    /**
     * idx must lie within the list's bounds; transform receives the element, never the index.
     */
    override fun invoke(idx: Int): Any? = transform(list[idx])
}
