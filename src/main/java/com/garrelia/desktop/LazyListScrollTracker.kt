package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListLayoutInfo

/**
 * Accumulates a scroll position for a lazy list from the offset changes of items
 * that stay visible between layouts.
 */
public class LazyListScrollTracker {
    private var totalScrollOffset: Double = 0.0
    private var previousOffsets: Map<Int, Int> = emptyMap()

    /**
     * Adds the offset change of the first visible item that was also visible last
     * time, or a fixed 10000 when none was, and returns the accumulated position.
     */
    public fun updateScroll(info: LazyListLayoutInfo): Double {
        val currentOffsets = info.visibleItemsInfo.associate { it.index to it.offset }
        // Picks the first index, in visible order, that was also visible last time.
        val commonIndex = currentOffsets.keys.firstOrNull { previousOffsets.containsKey(it) }

        // The first call only records offsets, and an unchanged layout adds nothing.
        if (previousOffsets.isNotEmpty() && currentOffsets != previousOffsets) {
            if (commonIndex != null) {
                // An item moving from offset 120 to 80 adds 40, so scrolling forward increases the
                // total.
                val delta = previousOffsets[commonIndex]!! - currentOffsets[commonIndex]!!
                totalScrollOffset += delta.toDouble()
            } else {
                // No item stayed visible: count a fixed jump
                totalScrollOffset += 10000.0
            }
        }
        previousOffsets = currentOffsets
        return totalScrollOffset
    }
}
