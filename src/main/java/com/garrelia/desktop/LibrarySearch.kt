/*
 * Searches the local library and connected remote catalogs for the trimmed query, then opens a
 * matched book. Local books are filtered by text, passed through applyReadingPlaces and narrowed
 * by scope when one is set. Each account is queried in turn, and its entries are merged with the
 * local list.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.search.SearchFilters
import com.garrelia.core.search.TextMatch

suspend fun searchLibraries(controller: LibraryController, query: String): List<BookRecord> {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return emptyList()
    val scope = controller.searchEngine.scope.value
    // Local library results (text & scope filters)
    val localBooks = controller.allBooks
    val text = localBooks.filter { it.matchesQuery(trimmed) }
    var local = controller.applyReadingPlaces(text)
    if (!scope.isEmpty) local = controller.searchEngine.filterBooksByScope(scope, local)

    // Remote (OPDS) library results for connected catalogs
    val remote = mutableListOf<BookRecord>()
    for (account in controller.accounts) {
        // A non-empty scope skips accounts whose id it does not list.
        if (!scope.isEmpty && account.id !in scope.getAllLibraries()) continue
        val session = controller.sessionFor(account.id) ?: continue
        if (session.isDeviceConnected) continue
        if (controller.catalogEntries[account.id]?.isConnected != true) continue
        // A throwing searchFeed becomes null and skips only this account, so one failing catalog
        // does not abort the search.
        val feed = runCatching { session.catalogClient.searchFeed(trimmed) }.getOrNull() ?: continue
        val baseURL = session.catalogClient.opdsRoot + "/search"
        remote += feed.entries
            .filter { it.hasAcquisitionLink }
            .map { it.toBookRecord(baseUrl = baseURL).copy(libraryID = account.id) }
    }
    val uniqueRemote = SearchFilters.mergeBooks(local, remote, controller.allBooks)
    // With nothing merged, local is returned without a second applyReadingPlaces pass.
    if (uniqueRemote.isEmpty()) return local
    if (scope.isEmpty) return controller.applyReadingPlaces(local + uniqueRemote)
    val scopedRemote = controller.searchEngine.filterBooksByScope(scope, uniqueRemote)
    return if (scopedRemote.isEmpty()) local else controller.applyReadingPlaces(local + scopedRemote)
}

fun chooseFile(controller: LibraryController, record: BookRecord, match: TextMatch) {
    // Matches the format name case-insensitively and falls back to pickBestFile.
    val file = record.files.firstOrNull { it.formatName.equals(match.format, ignoreCase = true) }
        ?: controller.pickBestFile(record)
    controller.openBook(record, file, chapterPath = match.path, offset = match.offset, found = match)
}
