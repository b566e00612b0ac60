package com.garrelia.core.home

import kotlinx.serialization.Serializable

/**
 * One configured home shelf: the shelf preset ([shelf]) plus its display
 * [name] and entry cap ([limit]). [feed], [library] and [list] optionally
 * name the source the shelf is built from.
 */
@Serializable
data class HomeShelf(
    val shelf: String,
    val name: String,
    val limit: Int? = null,
    val feed: String? = null,
    val library: String? = null,
    val list: String? = null,
) {
    /** Effective cap, clamped to [HomeLayout.COUNT_RANGE] (0 = "All" → max). */
    val effectiveLimit: Int
        get() {
            // A missing limit falls back to 40 entries.
            val raw = limit ?: 40
            // Zero means "All", so it becomes the range maximum first; clamping alone would raise
            // 0 to the range minimum.
            val normalized = if (raw == 0) HomeLayout.COUNT_RANGE.last else raw
            return normalized.coerceIn(HomeLayout.COUNT_RANGE)
        }

    companion object {
        // Selectable entry counts for a shelf.
        val pageSizes = listOf(4, 8, 12, 20, 40, 60, 80, 100)
    }
}
