/*
 * Helpers that read and change a LibraryController's library sources, books and library ordering.
 * Library ids follow one convention throughout: an empty id is the local library, a "storage:"
 * prefix selects storageLibraries, and any other id is looked up in deviceLibraryStore. After
 * changing libraries or their order, helpers increment tab and call bumpRev.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.DeviceLibrary
import com.garrelia.core.store.ItemOrdering
import java.io.File

/**
 * Library management helpers operating on a [LibraryController].
 */
object LibraryActions {

    // region Library sources

    fun listAllLibraries(controller: LibraryController): List<LibrarySource> {
        controller.tab // read only; the value is not used
        // Sources start as accounts, then the local library, then device libraries, then storage
        // libraries, before sorting.
        val sources = mutableListOf<LibrarySource>()
        for (account in controller.accounts) sources.add(LibrarySource.Account(account))
        sources.add(LibrarySource.Local)
        for (library in controller.deviceLibraryStore.getLibraries()) sources.add(LibrarySource.Device(library))
        for (storage in controller.storageLibraries.libraries) {
            sources.add(LibrarySource.Storage(storage))
        }
        // Each source is matched against the saved libraryOrder by its display name, through
        // entryId.
        return ItemOrdering.sortByPriority(sources, controller.state.libraryOrder, ::entryId)
    }

    fun applyLibraryFilter(controller: LibraryController, ids: Set<Int>, index: Int) {
        // The stored order is built from display names, the same key entryId gives, so the next
        // listAllLibraries call sorts by it.
        val names = listAllLibraries(controller).map { it.displayName }
        val arranged = ItemOrdering.moveSelectedToFront(names, ids, index)
        controller.updateState { it.copy(libraryOrder = arranged) }
        controller.tab++
        controller.bumpRev()
    }

    fun libraryDisplayName(controller: LibraryController, source: LibrarySource): String = when (source) {
        is LibrarySource.Account -> source.account.displayTitle
        LibrarySource.Local -> Localizer.localize("Local Library")
        is LibrarySource.Device -> source.library.name
        is LibrarySource.Storage -> source.library.name
    }

    /**
     * An id that is not found falls back to the localized "Library" rather than null.
     */
    fun libraryNameById(controller: LibraryController, id: String): String = when {
        id.isEmpty() -> Localizer.localize("Local Library")
        id.startsWith("storage:") -> controller.storageLibraries.findById(id)?.name ?: Localizer.localize("Library")
        else -> controller.deviceLibraryStore.findLocal(id)?.name ?: Localizer.localize("Library")
    }

    fun isKnownLibrary(controller: LibraryController, id: String): Boolean = when {
        id.isEmpty() -> true
        // A "storage:" id not found among storage libraries still falls through to the deviceLibraryStore
        // lookup.
        id.startsWith("storage:") && controller.storageLibraries.findById(id) != null -> true
        else -> controller.deviceLibraryStore.findLocal(id) != null
    }
    // endregion

    // region Book counts

    fun booksInLibrary(controller: LibraryController, libraryId: String): List<BookRecord> {
        controller.ver // read only; the value is not used
        return if (libraryId.startsWith("storage:")) {
            controller.storageLibraries.booksFor(libraryId)
        } else {
            // An empty id is the local library, held in deviceLibraryStore under "local:".
            val key = libraryId.ifEmpty { "local:" }
            controller.bookList.filter { controller.deviceLibraryStore.belongsTo(key, it) }
        }
    }

    /**
     * Returns srcQuery only when it names a known library. Otherwise it returns "" (local) when
     * there are no accounts, or null when there is at least one account. For example, an unknown
     * "storage:x" with two accounts gives null.
     */
    fun currentLibraryId(controller: LibraryController): String? {
        val q = controller.srcQuery
        if (q != null && isKnownLibrary(controller, q)) return q
        return if (controller.accounts.isEmpty()) "" else null
    }

    /**
     * Unlike booksInLibrary, the id is used unchanged, so an empty id is not mapped to "local:"
     * and storage libraries are not consulted.
     */
    fun countBooksInLibrary(controller: LibraryController, libraryId: String): Int =
        controller.bookList.count { controller.deviceLibraryStore.belongsTo(libraryId, it) }
    // endregion

    // region Library CRUD

    fun openDeviceLibrary(controller: LibraryController, libraryId: String): DeviceLibrary {
        val lib = controller.deviceLibraryStore.addLibrary(libraryId)
        controller.tab++
        controller.bumpRev()
        return lib
    }

    fun removeDeviceLibrary(controller: LibraryController, libraryId: String) {
        // Does nothing when no device library has this id. Books are matched by the library's
        // localKey and are removed before the library itself.
        val lib = controller.deviceLibraryStore.getLibraries().find { it.id == libraryId } ?: return
        controller.bookList.filter { it.libraryID == lib.localKey }.forEach {
            controller.removeBook(it)
        }
        controller.deviceLibraryStore.removeLibrary(libraryId)
        // Clear the selection that still points at the removed library.
        if (controller.currentLibraryId == lib.localKey) controller.selectLibrary(null)
        controller.tab++
        controller.bumpRev()
    }

    fun reassignLocalBooks(controller: LibraryController, selectedIds: Set<String>, targetId: String) {
        // Skips when the target is "local:" itself or is not a known device library. Only books in
        // "local:" that are not in selectedIds are moved.
        if (targetId == "local:" || controller.deviceLibraryStore.findLocal(targetId) == null) return
        controller.bookList
            .filter { it.id !in selectedIds && it.libraryID == "local:" }
            .forEach { controller.updateBook(it.copy(libraryID = targetId)) }
    }

    fun switchToLocalLibrary(controller: LibraryController): String? {
        // The previous value is captured before it is overwritten and is then returned.
        val prev = controller.loadedPath
        controller.loadedPath = "local:"
        return prev
    }

    fun addFilesToLibrary(controller: LibraryController, libraryId: String, files: List<File>?) {
        // A null or empty list leaves loadedPath unchanged; otherwise loadedPath is set before
        // BookImporter.addFiles runs.
        if (files.isNullOrEmpty()) return
        controller.loadedPath = libraryId
        BookImporter.addFiles(controller, files)
    }
    // endregion

    // region Helpers

    /** Stable key used to identify a library in persisted ordering lists. */
    private fun entryId(source: LibrarySource): String = source.displayName
    // endregion
}
