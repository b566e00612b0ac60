package com.garrelia.core.reader

/** A book's id and its place, if any. */
data class BookPlace(val id: String, val place: SpokenPlace?) {
    /**
     * Prints under the label ParallelEcho; an absent place shows as null.
     */
    override fun toString(): String = "ParallelEcho(id=$id, place=$place)"
}
