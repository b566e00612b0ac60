/*
 * Holds a serializable set of libraries and shelves that limits a search, and decides whether a
 * book falls within it by checking its library first and then that library's shelf constraint.
 */
package com.garrelia.core.search

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SearchScope(
    val libraries: Set<String> = emptySet(),
    val shelves: Set<Shelf> = emptySet()
) {
    val isEmpty: Boolean get() = libraries.isEmpty() && shelves.isEmpty()
    
    fun getAllLibraries(): Set<String> {
        // Each shelf also adds its library, so a scope that holds only shelves still limits which
        // libraries match.
        return libraries + shelves.map { it.library }
    }

    fun isInScope(
        bookId: String,
        library: String,
        shelvesByLibrary: Map<String, Set<String>>
    ): Boolean {
        // 1. Library check
        val allLibraries = getAllLibraries()
        // An empty library set puts no limit on libraries; a scope of {A} rejects a book in
        // library B.
        if (allLibraries.isNotEmpty() && library !in allLibraries) {
            return false
        }
        
        // 2. Shelf check (if library has shelf constraints)
        val shelvesInLibrary = shelves.filter { it.library == library }
        if (shelvesInLibrary.isEmpty()) {
            return true // No shelf constraint for this library
        }
        
        val bookShelves = shelvesByLibrary[library] ?: emptySet()
        // If the map has no entry for the library, the set is empty, so the book is out of scope.
        return bookId in bookShelves
    }

    @Serializable
    data class Shelf(
        val library: String,
        val id: String,
        val name: String
    )

    companion object {
        private val json = Json {
            ignoreUnknownKeys = true
        }
    }
}
