package com.garrelia.core.sync

import com.garrelia.core.model.BookRecord
import com.garrelia.core.opds.BrowseEntry

/**
 * Source of the book catalog: loads a cached snapshot, syncs with the server
 * and keeps the local book store up to date.
 */
interface SyncSource {
    /**
     * Returns the number of books restored, or 0 when nothing was cached.
     */
    suspend fun loadSnapshot(): Int
    /**
     * onProgress receives the running total of stored books after each fetched batch.
     */
    suspend fun sync(mode: SyncMode, onProgress: ((total: Int) -> Unit)?): CatalogSyncReport
    fun getEntries(): List<BrowseEntry>
    suspend fun upsertBook(record: BookRecord)
    suspend fun removeBooks(ids: Set<String>)
    suspend fun clearAll()
}
