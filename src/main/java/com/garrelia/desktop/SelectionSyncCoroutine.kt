/*
 * Moves the reader view to the chapter hinted in the session entry; a missing session, hint, place
 * or book leaves it unchanged.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** Scrolls to the place from the session settings when the list shows another page. */
internal data class SelectionSyncCoroutine(
    private val session: ReaderSessionEntry?,
    private val page: PdfBook?,
    private val readerState: ReaderViewState,
    private val list: LazyListState,
    private val flag: State<Boolean>,
    private val index: Int,
    private val scope: CoroutineScope,
) {

    fun invokeWithScope() {
        val settings = session?.hint?.place ?: return
        if (page == null) return
        // Comparing with the page found now first means a list already on that chapter is not
        // scrolled again.
        if (readerState.findPageIndex(list, flag) == settings.chapter) return
        readerState.scrollToPage(index, scope, flag, list, settings.chapter)
    }
}
