package com.garrelia.desktop

/**
 * Maps a list index to the value [optionLabel] gives for the item of [list]
 * at that index.
 */
internal class IndexedResolver(
    private val optionLabel: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {

    /** The value for the item at index [i]. */
    fun targetBy(i: Int): Any? {
        // list[i] throws for an index outside the list. A null entry still goes to optionLabel.
        val entry = list[i]
        return optionLabel(entry)
    }

    /** Adapt the supplied argument to this callable object's required type. */
    override fun invoke(index: Int): Any? = targetBy(index)
}
