package com.garrelia.core.sync

import com.garrelia.core.client.BookIdentifier
import com.garrelia.core.client.LibraryStats
import com.garrelia.core.model.BookRecord
import com.garrelia.core.opds.BrowseEntry
import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of the catalog.
 */
@Serializable
data class CatalogSnapshot(
    /** Books of the catalog. */
    val books: List<BookRecord> = emptyList(),
    /** Library statistics, or null when not available. */
    val stats: LibraryStats? = null,
    /** Whether `books` covers the entire library. */
    val isComplete: Boolean = false,
    /** Where the next catalog page lives, if `isComplete` is false. */
    val resumeURL: String? = null,
    /** Entries of the browse screen. */
    val browse: List<BrowseEntry> = emptyList(),
    /** When this snapshot was last synced. */
    val syncedAt: Long? = null,
    /** Per-book identifiers indexed by id (string). */
    val identifiers: Map<String, List<BookIdentifier>> = emptyMap(),
)
