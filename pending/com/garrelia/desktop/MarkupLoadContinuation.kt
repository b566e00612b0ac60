package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garrelia.core.markup.PageRect
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.reader.PageNavigator
import com.garrelia.core.reader.ReadingSettings
import kotlinx.coroutines.CoroutineScope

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
