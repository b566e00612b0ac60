package com.garrelia.desktop

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.graphics.layer.GraphicsLayer
import kotlinx.coroutines.CoroutineScope

/**
 * Snapshots two graphics layers to Skia images for a page transition,
 * then runs the transition animation to its end.
 */
internal class LayerSnapshotCoroutine(
    private val state: PageRenderState<Int>,
    private val reversed: Boolean,
    private val markupLoader: MarkupLoader,
    private val firstLayer: GraphicsLayer,
    private val secondLayer: GraphicsLayer,
) {

    /**
     * Runs the transition to its end even when snapshotting fails; any later transition can take
     * over the slot meanwhile.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        if (state.isPageCurl) {
            // Wait two frames before snapshotting the layers.
            withFrameNanos { }
            withFrameNanos { }

            // A failed snapshot yields a null image instead of aborting, so the animation still
            // runs.
            val firstImage = runCatching { firstLayer.toImageBitmap().toSkiaImage() }.getOrNull()

            val secondImage = runCatching { secondLayer.toImageBitmap().toSkiaImage() }.getOrNull()
            // Interactive transitions keep both images; otherwise only one is kept, the first when
            // reversed.
            if (state.isInteractive) {
                state.nextImage = secondImage
                state.pageImage = firstImage
            } else {
                state.pageImage = if (reversed) firstImage else secondImage
            }
        }

        // Animate to 1.
        val anim = state.offsetAnimation
        anim.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = state.animationDuration.toInt().coerceAtLeast(80),
                easing = FastOutSlowInEasing,
            ),
        )

        // Release the slot when the animation finishes, unless another transition took it over.
        if (markupLoader.pageSlot === state) {
            markupLoader.pageSlot = null
        }
    }
}
