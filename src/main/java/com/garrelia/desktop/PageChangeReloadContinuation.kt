/*
 * On each run, records the book entry's skip count in skipState and, when page text has been read
 * and the entry is active or the navigator has a spread, passes the entry's playback state to
 * updateReader as the spoken place. A change in skip count since the previous run is passed as
 * preciseSpotFound, so a page turn still pending after a jump is dropped.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garrelia.core.markup.PageRect
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.reader.PageNavigator
import com.garrelia.core.reader.ReadingSettings
import kotlinx.coroutines.CoroutineScope

internal class PageChangeReloadContinuation(
    private val bookEntry: BookEntry,
    private val navigator: PageNavigator,
    private val skipState: MutableState<Int?>,
    private val pageTextRead: State<PageTextCache?>,
    private val scope: CoroutineScope,
    private val markupLoader: MarkupLoader,
    private val lazyListState: LazyListState,
    private val readAloudState: State<Boolean>,
    private val pageAnchorState: MutableState<Pair<Int, List<PageRect>>?>,
    private val anchorIndex: Int,
    private val settingsState: State<ReadingSettings?>,
) {
    fun run() {
        // The comparison comes before the store, so only the first run after skipCount moves
        // reports a change; for example, stored 2 and now 3 gives true, and the next run at 3
        // gives false.
        val skipChanged = bookEntry.skipCount != skipState.value
        skipState.value = bookEntry.skipCount
        // The skip count is stored above even when this check fails, so a jump seen now is not
        // reported on a later run.
        if (pageTextRead.value != null && (bookEntry.isActive || navigator.spread != null)) {
            val bookEntry = this.bookEntry
            val navigator = this.navigator
            val scope = this.scope
            val pageTextRead = this.pageTextRead
            val markupLoader = this.markupLoader
            val lazyListState = this.lazyListState
            val readAloudState = this.readAloudState
            val pageAnchorState = this.pageAnchorState
            val anchorIndex = this.anchorIndex
            val settingsState = this.settingsState
            val playbackState = bookEntry.playbackState
            updateReader(navigator, scope, pageTextRead, markupLoader, lazyListState, readAloudState, pageAnchorState, anchorIndex, settingsState, playbackState, skipChanged)
        }
    }
}
