/*
 * Locates the screen box of the visible block holding the current text offset, taking position and
 * height from the lazy list's layout, and pairs it with the line height.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ScreenBox

internal fun findSelectionRect(
    book: BookEntry,
    viewerState: FlowPageStyle,
    settings: ReadingSettings,
    readyFlag: State<Boolean>,
    listState: LazyListState,
    items: List<AnnotationItem>
): Pair<ScreenBox, Double>? {
    if (readyFlag.value) return null
    // The current chapter's offset is preferred over the pending piece's.
    val offset = book.currentChapter?.offset ?: viewerState.pendingPiece?.offset
    val itemInfo = if (offset != null) {
        // Offscreen blocks are not in this list, so they yield null.
        listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == findIndex(items, offset) }
    } else {
        null
    }
    val sel = viewerState.settings
    val checkPage = if (itemInfo != null && sel != null) {
        ScreenBox(
            left = sel.left,
            top = sel.top + itemInfo.offset,
            width = sel.width,
            height = itemInfo.size.toDouble(),
        )
    } else {
        return null
    }
    // Line height as fontSize times lineHeight, e.g. 16 × 1.5 gives 24.
    return checkPage to settings.fontSize * settings.lineHeight
}

/** The reader's view state, as the place and selection finders name it. */
internal typealias FlowPageStyle = ViewerState

/** The index of the block of [blocks] that shows the plain-text [offset]; -1 when none does. */
internal fun findIndex(blocks: List<AnnotationItem>, offset: Int): Int =
    blocks.indexOfFirst { block ->
        val places = (block as? TextBlock.Words)?.places
        // Matches the first block whose last non-negative place reaches offset; blocks without one
        // never match.
        places != null && places.any { it >= 0 } && places.last { it >= 0 } >= offset
    }
