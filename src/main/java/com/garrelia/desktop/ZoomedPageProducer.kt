/*
 * Renders one page at a fixed 2.5 scale, the same value TapZoomHandler zooms to, through the
 * PageRenderQueue under a "zoom" key, publishing the bitmap, or null on failure, as produced
 * state.
 */
package com.garrelia.desktop

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import com.garrelia.core.reader.PageRenderQueue

internal class ZoomedPageProducer(
    private val pageEvent: PageRenderQueue,
    private val pageIndex: Int,
    private val pageSource: PageSource,
) {

    suspend fun produceZoomed(scope: ProduceStateScope<ImageBitmap?>) {
        scope.value = pageEvent.await("zoom" to pageIndex) {
            loadZoomed(scope, pageSource, pageIndex)
        }
    }

    /**
     * The scale is fixed rather than read from state, so this bitmap does not follow later zoom
     * changes.
     */
    private fun loadZoomed(
        scope: ProduceStateScope<*>,
        pageSource: PageSource,
        pageIndex: Int,
    ): ImageBitmap? =
        runCatching { pageSource.renderPage(pageIndex, 2.5f) }.getOrNull()
}
