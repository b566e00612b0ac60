package com.garrelia.desktop

/**
 * Maps a list index to the value [optionDescription] gives for the item of
 * [list] at that index.
 */
internal class IndexedGetter(private val optionDescription: (Any?) -> Any?,
    private val list: List<Any?>) : (Int) -> Any? {

    /** The value for the item at index [i]. */
    fun targetBy(i: Int): Any? {
        // list[i] throws for an index outside the list. A null entry still goes to
        // optionDescription.
        val entry = list[i]
        return optionDescription(entry)
    }

    /** Adapt the supplied argument to this callable object's required type. */
    override fun invoke(index: Int): Any? = targetBy(index)
}
