/*
 * Implements the desktop search contract by passing library, shelf, book and settings queries to a
 * LibraryController and file work to a DesktopBookStore built over that same controller. The
 * "local:" library is answered from the controller's saved local shelves, while any other library
 * goes through its session's catalogClient. Catalog errors during shelf lookups are swallowed and
 * turned into empty results.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.search.SearchScope
import com.garrelia.core.search.SearchStore
import com.garrelia.core.search.TextPassage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The desktop [SearchStore] — adapter over [LibraryController] and [DesktopBookStore].
 */
class LibrarySearchSource(private val library: LibraryController) : SearchStore {

    /** Every library as a (URI prefix, display name) pair. */
    override val libraryEntries: List<Pair<String, String>>
        get() = LibraryActions.listAllLibraries(library)
            .map { it.uriPrefix to LibraryActions.libraryDisplayName(library, it) }

    override suspend fun findShelves(library: String): List<SearchScope.Shelf> {
        if (library == "local:")
            return this@LibrarySearchSource.library.localShelves
                .map { SearchScope.Shelf(library, it.id, it.name) }
        val entry = this.library.sessionFor(library) ?: return emptyList()
        // A device-connected session, or a catalog entry that is missing or not connected, yields
        // no shelves; the `!= true` check treats a missing entry as disconnected.
        if (entry.isDeviceConnected
            || this.library.catalogEntries[library]?.isConnected != true) return emptyList()
        val shelves = runCatching { entry.catalogClient.fetchShelves() }
            .getOrDefault(emptyList())
        return shelves.map { SearchScope.Shelf(library, it.id.toString(), it.name) }
    }

    override suspend fun getShelfBookIds(shelf: SearchScope.Shelf): Set<String> {
        if (shelf.library == "local:") {
            val saved = library.localShelves.firstOrNull { it.id == shelf.id }
            return saved?.bookIDs?.toSet() ?: emptySet()
        }
        val entry = library.sessionFor(shelf.library) ?: return emptySet()
        if (entry.isDeviceConnected) return emptySet()
        return runCatching {
            entry.catalogClient.collectBookIds(entry.catalogClient.opdsRoot + "/shelf/${shelf.id}")
        }
            .getOrDefault(emptySet())
            .map { "${shelf.library}\u001f$it" }
            .toSet()
    }

    override val books: List<BookRecord> get() = library.allBooks

    override fun getBookFile(record: BookRecord, bookFile: BookFile): File? =
        bookStore.exportFile(record, bookFile)

    override suspend fun exportBookFile(
        record: BookRecord, bookFile: BookFile, destination: File,
    ) = bookStore.saveFileTo(record, bookFile, destination)

    /**
     * The text passages of [slice], opened as a PDF and read on the IO dispatcher.
     */
    override suspend fun readPdfPassages(slice: File): List<TextPassage> =
        withContext(Dispatchers.IO) {
            // A null from searchText becomes an empty list, and `use` closes the page source even
            // if reading throws.
            PageSource.open(slice, "pdf").use { it.searchText() ?: emptyList() }
        }

    override suspend fun getReadBookIds(): Set<String>? {
        // The "readbooks" feed exists only on a connected catalog server; with
        // none connected there is no answer.
        val sessions = library.accounts.mapNotNull { library.sessionFor(it.id) }
            .filter {
                !it.isDeviceConnected
                    && library.catalogEntries[it.account.id]?.isConnected == true
            }
        // Returning null rather than an empty set separates "no server could answer" from "servers
        // answered with no read books".
        if (sessions.isEmpty()) return null
        val readIds = HashSet<String>()
        for (entry in sessions) {
            // Ids from all sessions are merged unprefixed, and duplicates collapse in the set; an
            // exception from collectBookIds propagates to the caller.
            readIds += entry.catalogClient.collectBookIds(entry.catalogClient.opdsRoot + "/readbooks")
        }
        return readIds
    }

    override val tempDir: File get() = bookStore.tempDir

    override fun describeError(error: Throwable): String = bookStore.describeError(error)
    override fun readSetting(key: String): String = library.readPreference(key)
    override fun putSetting(key: String, value: String) {
        library.writePreference(key, value)
    }

    /**
     * Declared after its users, but they are getters and functions called only after construction,
     * so the field is set by then.
     */
    private val bookStore = DesktopBookStore(library)
}
