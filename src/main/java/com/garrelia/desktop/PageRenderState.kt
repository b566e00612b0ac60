/*
 * Holds the state of one page turn between two values of type T. That state covers the direction,
 * the turn style, whether input drives the turn, an animated offset that starts at zero, and the
 * two page snapshots. The snapshots sit in Compose state, so composables that read them redraw
 * when the snapshots are set.
 */
package com.garrelia.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.TextureGenerator
import org.jetbrains.skia.Image
import org.jetbrains.skia.Shader

class PageRenderState<T>(
    val first: T,
    val second: T,
    val isReversed: Boolean,
    val transition: PageTurnStyle,
    val isInteractive: Boolean,
    private val curlFactor: Double,
) {
    val offsetAnimation = Animatable(0f)

    private val pageImageState = mutableStateOf<Image?>(null)
    private val nextImageState = mutableStateOf<Image?>(null)

    var pageImage
        get() = pageImageState.value
        set(value) {
            pageImageState.value = value
        }
    var nextImage
        get() = nextImageState.value
        set(value) {
            nextImageState.value = value
        }
    /**
     * Plain map, not snapshot state, so adding entries never triggers recomposition.
     */
    val imageShaderCache = hashMapOf<Image, Shader>()
    var shadowAlpha = 0xCD
    var isAnimating = false

    val animationDuration: Long
        get() = when (transition) {
            // Only the curl duration depends on curlFactor; every other style uses a fixed value,
            // and both scroll styles use zero.
            PageTurnStyle.pageCurl -> TextureGenerator.divideRounded(480L, curlFactor)
            PageTurnStyle.fade -> 280L
            PageTurnStyle.slide -> 300L
            PageTurnStyle.scroll, PageTurnStyle.scrollSideways -> 0L
            PageTurnStyle.fold -> 480L
        }
    val isPageCurl
        get() = transition == PageTurnStyle.pageCurl
}
