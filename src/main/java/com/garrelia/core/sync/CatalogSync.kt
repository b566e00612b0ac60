/*
 * Keeps the local book store in line with a remote library. sync asks the server for its ids,
 * drops local records whose calibreId is null or no longer listed, then fetches books in batches
 * of 150 and stores the records and their identifiers. A side map of identifiers per record id is
 * kept beside the store, and both are written together into the snapshot after each change.
 * loadSnapshot restores both. With a null snapshotStore, nothing is loaded or saved.
 */
package com.garrelia.core.sync

import com.garrelia.core.client.BookIdentifier
import com.garrelia.core.client.CalibreClient
import com.garrelia.core.model.BookRecord
import com.garrelia.core.opds.BrowseEntry

class CatalogSync(
    private val client: CalibreClient,
    private val libraryId: String,
    private val bookStore: BookStore,
    private val snapshotStore: SnapshotStore?
) : SyncSource {

    private var lastSyncTime: Long? = null
    /**
     * Keyed by the record id, not the calibre id, so removals use the same ids as the book store.
     */
    private val identifiersByBookId = mutableMapOf<String, List<BookIdentifier>>()

    override fun getEntries(): List<BrowseEntry> {
        return emptyList()
    }

    override suspend fun loadSnapshot(): Int {
        // Returns 0, leaving the store untouched, when there is no store or no saved snapshot.
        val snapshot = snapshotStore?.load() ?: return 0
        bookStore.replaceRecords(snapshot.books)
        lastSyncTime = snapshot.syncedAt
        // putAll merges into entries already present rather than replacing them.
        identifiersByBookId.putAll(snapshot.identifiers)
        return snapshot.books.size
    }

    override suspend fun upsertBook(record: BookRecord) {
        bookStore.addRecords(listOf(record))
        saveSnapshot()
    }

    override suspend fun removeBooks(ids: Set<String>) {
        bookStore.removeRecords(ids)
        identifiersByBookId.keys.removeAll(ids)
        saveSnapshot()
    }

    override suspend fun clearAll() {
        bookStore.replaceRecords(emptyList())
        identifiersByBookId.clear()
        lastSyncTime = null
        snapshotStore?.clear()
    }

    override suspend fun sync(mode: SyncMode, onProgress: ((Int) -> Unit)?): CatalogSyncReport {
        val remoteIds = client.searchBookIds(libraryId)
        val localRecords = bookStore.getAllRecords()
        // These are server ids, used to decide which remote books still need fetching.
        val localIds = localRecords.mapNotNull { it.calibreId }.toSet()
        val remoteIdSet = remoteIds.toSet()

        // Detect deleted books: local records without a calibre ID or whose ID is no longer on the server
        val removedRecords = localRecords.filter { it.calibreId == null || it.calibreId !in remoteIdSet }
        if (removedRecords.isNotEmpty()) {
            bookStore.removeRecords(removedRecords.map { it.id }.toSet())
            identifiersByBookId.keys.removeAll(removedRecords.map { it.id }.toSet())
        }

        // For example, with remote [1,2,3] and local calibre ids {1}, launch or refresh fetches
        // [2,3], while full fetches all three again.
        val fetchIds = when (mode) {
            SyncMode.full -> remoteIds
            SyncMode.launch, SyncMode.refresh -> remoteIds.filter { it !in localIds }
        }

        var batchStart = 0
        val batchSize = 150
        while (batchStart < fetchIds.size) {
            val end = minOf(batchStart + batchSize, fetchIds.size)
            val chunk = fetchIds.subList(batchStart, end)
            val pairs = client.getBooks(chunk, libraryId)

            bookStore.addRecords(pairs.map { it.first })
            pairs.forEach { (record, identifiers) ->
                identifiersByBookId[record.id] = identifiers
            }

            // Every chunk except the last is 150 long, so the checkpoint below fires every 10 full
            // batches (1500 ids). A failed checkpoint save is ignored, so the loop keeps going.
            batchStart += chunk.size
            onProgress?.invoke(bookStore.getCount())
            if (batchStart % 1500 == 0) {
                runCatching { saveSnapshot() }
            }
        }

        lastSyncTime = System.currentTimeMillis()
        saveSnapshot()

        // In full mode this still counts only ids that had no local record before the sync.
        val newCount = fetchIds.count { it !in localIds }
        val total = bookStore.getCount()
        // full always reports reloaded. Otherwise the outcome is updated if anything was added or
        // removed, and upToDate if not.
        return when {
            mode == SyncMode.full -> CatalogSyncReport(CatalogSyncReport.Outcome.reloaded, added = newCount, total = total)
            newCount > 0 || removedRecords.isNotEmpty() -> CatalogSyncReport(CatalogSyncReport.Outcome.updated, added = newCount, total = total)
            else -> CatalogSyncReport(CatalogSyncReport.Outcome.upToDate, added = newCount, total = total)
        }
    }

    fun identifiersFor(bookId: String): List<BookIdentifier> =
        identifiersByBookId[bookId] ?: emptyList()

    suspend fun upsertWithIdentifiers(pair: Pair<BookRecord, List<BookIdentifier>>) {
        // The identifiers are stored before upsertBook so that the snapshot it saves already
        // includes them.
        identifiersByBookId[pair.first.id] = pair.second
        upsertBook(pair.first)
    }

    /**
     * Always marks the snapshot complete, including the checkpoints saved partway through a sync.
     */
    private fun saveSnapshot() {
        snapshotStore?.save(
            CatalogSnapshot(
                books = bookStore.getAllRecords(),
                isComplete = true,
                syncedAt = lastSyncTime,
                identifiers = identifiersByBookId.toMap()
            )
        )
    }

    companion object
}
