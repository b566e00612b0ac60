/*
 * Scrolls the list to the layout's page, offset by the viewport top times fraction, less 40 dp,
 * clamped at zero. For example, minY 500, fraction 0.5 and density 2 give 250 − 80 = 170 px.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.unit.Density
import com.garrelia.core.markup.PageLayout
import kotlin.ranges.coerceAtLeast

internal class ScrollToMarkupItemContinuation(
    private val lazyListState: LazyListState,
    private val layout: PageLayout,
    private val fraction: Float,
    private val density: Density,
) {
    suspend fun run() {
        val index = layout.pageIndex
        val offset = (layout.viewport.minY * fraction - 40f * density.density).toInt().coerceAtLeast(0)
        lazyListState.scrollToItem(index, offset)
    }
}
