package com.garrelia.core.sync

import com.garrelia.core.client.CalibreTransport
import com.garrelia.core.client.LibraryStats
import com.garrelia.core.model.BookRecord
import com.garrelia.core.opds.BrowseEntry
import kotlinx.coroutines.CancellationException

/**
 * Catalogue sync through the server's OPDS feeds, for servers without the calibre library API:
 * the books are read page by page from the feed of recently added books.
 *
 * A walk that stops part way keeps the address of the next page in the snapshot, and the next
 * sync goes on from there.
 */
class LocalSync(
    private val client: CalibreTransport,
    private val bookStore: BookStore,
    private val snapshotStore: SnapshotStore?,
) : SyncSource {

    private var entries: List<BrowseEntry> = emptyList()
    private var stats: LibraryStats? = null
    private var isComplete = false
    private var resumeUrl: String? = null
    private var lastSyncTime: Long? = null

    override fun getEntries(): List<BrowseEntry> = client.browseEntries.ifEmpty { entries }

    override suspend fun loadSnapshot(): Int {
        val snapshot = snapshotStore?.load() ?: return 0
        bookStore.replaceRecords(snapshot.books)
        entries = snapshot.browse
        stats = snapshot.stats
        isComplete = snapshot.isComplete
        resumeUrl = snapshot.resumeURL
        lastSyncTime = snapshot.syncedAt
        return snapshot.books.size
    }

    override suspend fun upsertBook(record: BookRecord) {
        bookStore.addRecords(listOf(record))
        saveSnapshot()
    }

    override suspend fun removeBooks(ids: Set<String>) {
        bookStore.removeRecords(ids)
        saveSnapshot()
    }

    override suspend fun clearAll() {
        bookStore.replaceRecords(emptyList())
        entries = emptyList()
        stats = null
        isComplete = false
        resumeUrl = null
        lastSyncTime = null
        snapshotStore?.clear()
    }

    override suspend fun sync(mode: SyncMode, onProgress: ((Int) -> Unit)?): CatalogSyncReport {
        if (client.browseEntries.isNotEmpty()) entries = client.browseEntries
        // Statistics are a nicety: a server without them still syncs.
        stats = try {
            client.fetchLibraryStats()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            stats
        }
        val before = bookStore.getIds()
        if (mode == SyncMode.full) {
            // A full sync reads every page into a fresh list and only then replaces the store.
            val all = LinkedHashMap<String, BookRecord>()
            walk(client.newBooksUrl, stopWhenKnown = false) { books ->
                books.forEach { all[it.id] = it }
                onProgress?.invoke(all.size)
            }
            bookStore.replaceRecords(all.values.toList())
            isComplete = resumeUrl == null
        } else {
            val take: (List<BookRecord>) -> Unit = { books ->
                bookStore.addRecords(books)
                onProgress?.invoke(bookStore.getCount())
            }
            val resume = resumeUrl
            if (!isComplete && resume == null) {
                // Never walked before: the whole feed is read.
                walk(client.newBooksUrl, stopWhenKnown = false, take)
            } else {
                // The newest books come first, so the walk stops at the first page with nothing new.
                walk(client.newBooksUrl, stopWhenKnown = true, take)
                // An earlier walk that did not reach the end goes on from where it stopped.
                if (!isComplete && resume != null) walk(resume, stopWhenKnown = false, take)
            }
        }
        lastSyncTime = System.currentTimeMillis()
        saveSnapshot()
        val added = bookStore.getIds().count { it !in before }
        val removed = before.count { it !in bookStore.getIds() }
        val total = bookStore.getCount()
        return when {
            mode == SyncMode.full -> CatalogSyncReport(CatalogSyncReport.Outcome.reloaded, added = added, total = total)
            added > 0 || removed > 0 -> CatalogSyncReport(CatalogSyncReport.Outcome.updated, added = added, total = total)
            else -> CatalogSyncReport(CatalogSyncReport.Outcome.upToDate, added = added, total = total)
        }
    }

    /**
     * Reads the feed at [start] and its following pages, handing each page's books to [take].
     * With [stopWhenKnown], a page whose books are all held already ends the walk.
     */
    private suspend fun walk(start: String, stopWhenKnown: Boolean, take: (List<BookRecord>) -> Unit) {
        var next: String? = start
        val seen = HashSet<String>()
        var pages = 0
        while (next != null && pages < MAX_PAGES && seen.add(next)) {
            val url: String = next
            val feed = client.fetchFeed(url)
            pages++
            val books = feed.entries.filter { it.hasAcquisitionLink }.map { it.toBookRecord(url) }
            val known = bookStore.getIds()
            val anyNew = books.any { it.id !in known }
            take(books)
            next = feed.nextURL
            // Where the walk stands is saved every few pages, so a break costs little.
            if (!stopWhenKnown) {
                resumeUrl = next
                isComplete = next == null
                if (pages % SAVE_EVERY == 0) runCatching { saveSnapshot() }
            }
            if (books.isEmpty() || (stopWhenKnown && !anyNew)) break
        }
    }

    private fun saveSnapshot() {
        snapshotStore?.save(
            CatalogSnapshot(
                books = bookStore.getAllRecords(),
                stats = stats,
                isComplete = isComplete,
                resumeURL = resumeUrl,
                browse = entries,
                syncedAt = lastSyncTime,
            ),
        )
    }

    private companion object {
        const val MAX_PAGES = 2000
        const val SAVE_EVERY = 10
    }
}
