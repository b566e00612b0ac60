package com.garrelia.core.markup

/**
 * An edit to a list: an item inserted at a position, or the item at an index
 * deleted.
 */
sealed interface Edit {
    /**
     * at is the new item's position. index is where the deleted item was.
     */
    data class Inserted(val at: Int) : Edit
    data class Deleted(val index: Int) : Edit
}
