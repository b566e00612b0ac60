package com.garrelia.core.search

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord

// Applies a search scope to book lists, describes it, and edits it.
object SearchFilters {

    /** The record's library id, or an empty string when it has none. */
    fun libraryOf(record: BookRecord): String = record.libraryID ?: ""

    /**
     * The records in [scope]. [keys] gives a shelf's keys: a key prefixed with
     * the shelf's own library and a U+001F separator counts for that library,
     * any other key is matched against a record's key as it is.
     */
    suspend fun filterBooks(
        scope: SearchScope,
        books: List<BookRecord>,
        keys: suspend (SearchScope.Shelf) -> Set<String>,
    ): List<BookRecord> {
        // An empty scope selects every book, and no shelf keys are fetched.
        if (scope.isEmpty) return books
        val librariesById = HashMap<String, MutableSet<String>>()
        val foreignKeys = HashSet<String>()
        for (shelf in scope.shelves) {
            // Each shelf's library gets an entry here, even when the shelf yields no keys.
            val inLibrary = librariesById.getOrPut(shelf.library) { HashSet() }
            for (key in keys(shelf)) {
                // For a shelf in library "A", the key "A␟k1" adds "k1" to A's set, while "B␟k2"
                // stays whole in foreignKeys.
                val library = key.substringBefore('\u001F')
                if (library == shelf.library) {
                    inLibrary += key.substringAfter('\u001F')
                } else {
                    foreignKeys += key
                }
            }
        }
        // A book passes if the scope admits it or if its full key appears among the foreign keys.
        return books.filter {
            scope.isInScope(it.id, libraryOf(it), librariesById) || it.key in foreignKeys
        }
    }

    /**
     * The [extras] whose key is not among [books] (each key once), each replaced
     * by the first record with the same key in [scoped] when there is one.
     */
    fun mergeBooks(
        books: List<BookRecord>,
        extras: List<BookRecord>,
        scoped: List<BookRecord>,
    ): List<BookRecord> {
        // add() below also records each extra's key, so extras already in books and repeated
        // extras are dropped.
        val inScope = books.map { it.key }.toHashSet()
        val routedExtras = HashMap<String, BookRecord>()
        // putIfAbsent keeps the first scoped record for each key.
        for (record in scoped) routedExtras.putIfAbsent(record.key, record)
        return extras.filter { inScope.add(it.key) }
            .map { routedExtras[it.key] ?: it }
    }

    // One readable list of what the scope selects, with shelf and library
    // names instead of raw ids:  "Fiction: Top · Archive"
    // (libraryNames: library id → display name).
    fun describeScope(scope: SearchScope, libraryNames: List<Pair<String, String>>): String {
        if (scope.isEmpty) return Localizer.localize("All Libraries")
        val nameOf = HashMap<String, String>()
        // When a library id is repeated, its first name wins.
        for ((id, name) in libraryNames) nameOf.putIfAbsent(id, name)
        // Libraries are sorted so the text is stable, and an unnamed library shows its raw id.
        return scope.getAllLibraries().sorted().joinToString(" · ") { library ->
            val title = nameOf[library] ?: library
            val names = scope.shelves.filter { it.library == library }.map { it.name }.sorted()
            if (names.isEmpty()) title else "$title: ${names.joinToString(", ")}"
        }
    }

    // Toggling a library off also clears its shelves.
    fun toggleLibrary(scope: SearchScope, id: String): SearchScope =
        if (id in scope.getAllLibraries())

            /**
             * Its shelves are dropped along with it.
             */
            scope.copy(
                libraries = scope.libraries - id,
                shelves = scope.shelves.filter { it.library != id }.toSet(),
            )
        else scope.copy(libraries = scope.libraries + id)

    // Toggling a shelf also enables its library.
    fun toggleShelf(scope: SearchScope, shelf: SearchScope.Shelf): SearchScope =
        SearchScope(
            scope.libraries + shelf.library,
            if (shelf in scope.shelves) scope.shelves - shelf else scope.shelves + shelf,
        )
}
