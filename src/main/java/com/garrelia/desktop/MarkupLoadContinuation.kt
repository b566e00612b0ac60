package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garrelia.core.markup.PageRect
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.reader.PageNavigator
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.SpokenPlace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkupLoadContinuation(
    private val bookEntry: BookEntry,
    private val navigator: PageNavigator,
    private val scope: CoroutineScope,
    private val pageTextRead: State<PageTextCache?>,
    private val markupLoader: MarkupLoader,
    private val lazyListState: LazyListState,
    private val readAloudState: State<Boolean>,
    private val pageAnchorState: MutableState<Pair<Int, List<PageRect>>?>,
    private val anchorIndex: Int,
    private val settingsState: State<ReadingSettings?>,
) {
    fun run() {
        // Does nothing unless the entry is active and the navigator already has a spread.
        if (bookEntry.isActive) {
            // Read once into a local so the null check and the call use the same value.
            val spread = navigator.spread
            if (spread != null) {
                updateReader(navigator, scope, pageTextRead, markupLoader, lazyListState, readAloudState, pageAnchorState, anchorIndex, settingsState, spread)
            }
        }
    }
}

/**
 * Follows the place read aloud on the pages: turns to the page of [place] unless the reader is
 * turning pages by hand ([navigator] decides), and marks the spoken words on that page by their
 * rectangles in [pageAnchorState] (page index to rectangles; null when nothing is read).
 * [preciseSpotFound] is set when the place was jumped to, so a turn still pending is dropped.
 * [pageCount] bounds the turn; [paged] tells the pager from the scrolled list.
 */
internal fun updateReader(
    navigator: PageNavigator,
    scope: CoroutineScope,
    pageTextRead: State<PageTextCache?>,
    markupLoader: MarkupLoader,
    lazyListState: LazyListState,
    paged: State<Boolean>,
    pageAnchorState: MutableState<Pair<Int, List<PageRect>>?>,
    pageCount: Int,
    settingsState: State<ReadingSettings?>,
    place: SpokenPlace?,
    preciseSpotFound: Boolean = false,
) {
    val page = markupLoader.findPageIndex(lazyListState, paged)
    when (val action = navigator.navigate(place, page, preciseSpotFound)) {
        PageNavigator.PageAction.Clear -> pageAnchorState.value = null
        is PageNavigator.PageAction.Turn ->
            markupLoader.scrollToPage(pageCount, scope, paged, lazyListState, action.page)
        is PageNavigator.PageAction.Stay -> Unit
    }
    val spoken = place ?: return
    // No marks before the page text is read, or before the reading settings are known.
    val cache = pageTextRead.value ?: return
    if (settingsState.value == null) return
    scope.launch {
        pageAnchorState.value = spoken.chapter to LoadMarkupSafelyLambda(cache, spoken).invoke(this)
    }
}
