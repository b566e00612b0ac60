/*
 * Holds the set of selected keys and calls onChanged only when the set really changes. toggle
 * records an anchor, and selectRange extends the selection from that anchor.
 */
package com.garrelia.core.export

/** Stan zaznaczenia (toggle, toggle all, shift-range). */
class SelectionModel(private val onChanged: (Set<String>) -> Unit = {}) {
    var selectionMode: Boolean = false
    private var selected = emptySet<String>()
    private var initialSelection: Set<String>? = null
    private var initialSelectionPending = true
    private var anchor: String? = null

    fun setSelected(set: Set<String>) {
        if (selected != set) { selected = set; onChanged(selected) }
    }

    fun toggle(item: String) {
        val next = if (item in selected) selected - item else selected + item
        setSelected(next)
        anchor = item
    }

    fun toggleAll(allItems: List<String>) {
        // Clears the selection only when every listed item is already selected.
        setSelected(if (allItems.isNotEmpty() && selected.containsAll(allItems)) emptySet()
            else allItems.toSet())
    }

    fun reset() { selectionMode = false; setSelected(emptySet()); initialSelection = null; anchor = null }

    fun selectRange(item: String, allItems: List<String>) {
        // If there is no anchor, or the anchor or item is not in the list, the call falls back to
        // toggle.
        val current = anchor?.let { allItems.indexOf(it) } ?: -1
        val to = allItems.indexOf(item)
        if (current >= 0 && to >= 0) {
            val lo = minOf(current, to); val hi = maxOf(current, to)
            // With the anchor at index 2 and the item at index 5, items 2 through 5 join the
            // selection, and the anchor stays where it was.
            setSelected(selected + allItems.subList(lo, hi + 1))
        } else toggle(item)
    }

    companion object
}
