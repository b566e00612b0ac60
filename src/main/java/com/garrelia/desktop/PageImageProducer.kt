/*
 * Renders one page into an ImageBitmap for a Compose produceState scope, at the scale held in the
 * shared MutableState. The render runs through the PageRenderQueue under a key pairing "scrolled"
 * with the page index.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import com.garrelia.core.reader.PageRenderQueue

internal class PageImageProducer(
    private val pageEvent: PageRenderQueue,
    private val pageIndex: Int,
    private val pageSource: PageSource,
    private val scaleState: MutableState<Float>,
) {

    suspend fun produceImage(scope: ProduceStateScope<ImageBitmap?>) {
        // The awaited result is assigned to the produced state, so a failed render shows as null.
        scope.value = pageEvent.await("scrolled" to pageIndex) {
            loadImage(scope, pageSource, pageIndex, scaleState)
        }
    }

    /**
     * The scale is read once per call, so a render uses the value current when it starts.
     */
    private fun loadImage(
        scope: ProduceStateScope<*>,
        pageSource: PageSource,
        pageIndex: Int,
        state: MutableState<Float>,
    ): ImageBitmap? =
        runCatching { pageSource.renderPage(pageIndex, PagesReaderUi.readFloat(state)) }.getOrNull()
}
