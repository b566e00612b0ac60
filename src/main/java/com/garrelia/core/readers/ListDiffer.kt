package com.garrelia.core.readers

/** Edit ops taking `before` to `after`, applied in order to a mutable copy. */
object ListDiffer {
    sealed interface Edit {
        data class Delete(val at: Int) : Edit
        data class Insert(val at: Int, val id: String) : Edit
    }

    /**
     * E.g. [a,b,c] to [c,a] gives Delete(1), Delete(1), Insert(0,c).
     */
    fun diff(before: List<String>, after: List<String>): List<Edit> {
        val edits = mutableListOf<Edit>()
        val current = before.toMutableList()
        // Drop ids absent from `after`, back to front so indices stay valid.
        for (i in current.indices.reversed()) {
            if (current[i] !in after) {
                edits.add(Edit.Delete(i))
                current.removeAt(i)
            }
        }
        // Put each id of `after` in place: a delete at its old position, if
        // any, then an insert at its new one.
        for (i in after.indices) {
            // An id already at its target index needs no edit.
            if (i < current.size && current[i] == after[i]) continue
            val found = current.indexOf(after[i])
            // Ids new to after get only an insert.
            if (found >= 0) {
                edits.add(Edit.Delete(found))
                current.removeAt(found)
            }
            // Indices refer to the list as changed by all earlier edits.
            edits.add(Edit.Insert(i, after[i]))
            current.add(i, after[i])
        }
        return edits
    }
}
