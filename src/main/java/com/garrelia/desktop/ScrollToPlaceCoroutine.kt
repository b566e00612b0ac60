package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls the list to the remembered chapter, clamped to the item count. */
internal data class ScrollToPlaceCoroutine(
    private val page: PdfBook?,
    private val place: ReadingPlace?,
    private val state: LazyListState,
    private val count: Int,
) {

    suspend fun invokeWithScope() {
        if (page == null) return
        if (place == null) return
        if (count < 1) return
        // Does nothing when count is 0. Example: chapter 12 with count 10 scrolls to item 9.
        state.scrollToItem(place.chapter.coerceIn(0, count - 1))
    }
}
