/*
 * Computes sizes, scales and frames for showing a picture in a view: fitting content into a
 * viewport, clamping zoom and render sizes, classifying tall or similarly shaped pictures,
 * centering an aspect-correct frame inside padded bounds, and mapping the visible part of a
 * zoomed, panned frame to fractions of that frame. The functions hold no state and do not call
 * each other; a frame from layoutFrame is the kind of frame intersectRect takes. Non-positive
 * sizes fall back to a default or null before any division.
 */
package com.garrelia.core.reader

import kotlin.math.max
import kotlin.math.min

object PictureLayout {

    fun fitSize(
        contentWidth: Float, contentHeight: Float,
        viewportWidth: Float, viewportHeight: Float
    ): Pair<Float, Float> {
        if (contentWidth <= 0 || contentHeight <= 0)
            return Pair(viewportWidth, viewportHeight)
        // The smaller ratio makes the whole content fit; e.g. 200x100 into 400x400 gives factor 2
        // and size 400x200.
        val factor = min(viewportWidth / contentWidth, viewportHeight / contentHeight)
        return Pair(contentWidth * factor, contentHeight * factor)
    }

    fun fitScale(
        contentWidth: Float, contentHeight: Float,
        viewWidth: Float, viewHeight: Float
    ): Float {
        if (contentWidth <= 0 || contentHeight <= 0) return 1.0f
        // The larger ratio makes the content fill the view, capped at 100; e.g. 200x100 in 400x400
        // gives 4.
        return min(max(viewWidth / contentWidth, viewHeight / contentHeight), 100.0f)
    }

    fun clampZoom(current: Float): Float =
        min(max(current, 2.5f), 100.0f)

    /**
     * Adds a quarter, then bounds the result to 2048..3600; e.g. 1000 becomes 1250 then 2048, and
     * 4000 becomes 5000 then 3600.
     */
    fun clampSize(requiredDimension: Int): Int =
        min(max((requiredDimension * 1.25).toInt(), 2048), 3600)

    fun isTallPicture(width: Double, height: Double, viewWidth: Float, viewHeight: Float): Boolean {
        if (width <= 0.0 || viewWidth <= 0f || viewHeight <= 0f) return false
        val heightRatio = height / width
        // Tall means height over three times width and over 1.5 times the view's height-to-width
        // ratio; e.g. 100x500 in a 1000x2000 view gives 5, above both 3 and 3.
        return heightRatio > 3.0 && heightRatio > 1.5 * viewHeight / viewWidth
    }

    fun isAspectWithinRange(aspect: Double?, edgeToEdge: Int, viewWidth: Float, viewHeight: Float): Boolean {
        if (aspect == null || aspect <= 0.0 || edgeToEdge <= 1 || viewWidth <= 0f || viewHeight <= 0f) return false
        // Compares the aspect with the view's width-to-height ratio and accepts anything within a
        // factor of four either way.
        val ratio = aspect / (viewWidth / viewHeight)
        return ratio in 0.25..4.0
    }

    fun layoutFrame(
        aspectRatio: Double?,
        containerWidth: Float, containerHeight: Float,
        leftPadding: Float = 0f, topPadding: Float = 0f,
        rightPadding: Float = 0f, bottomPadding: Float = 0f
    ): PictureFrame {
        val frame = PictureFrame(
            left = leftPadding,
            top = topPadding,
            width = max(containerWidth - leftPadding - rightPadding, 0f),
            height = max(containerHeight - topPadding - bottomPadding, 0f)
        )
        if (aspectRatio == null || aspectRatio <= 0.0 || frame.width <= 0 || frame.height <= 0)
            return frame

        var w = frame.width
        var h = frame.height
        // A frame wider than the aspect keeps its height and narrows; e.g. a 400x200 frame with
        // aspect 1 becomes 200x200 and is centered at left 100.
        if (frame.width / frame.height > aspectRatio) {
            w = (h * aspectRatio).toFloat()
        } else {
            h = (w / aspectRatio).toFloat()
        }
        return PictureFrame(
            left = frame.left + frame.width / 2 - w / 2,
            top = frame.top + frame.height / 2 - h / 2,
            width = w,
            height = h
        )
    }

    fun intersectRect(
        frame: PictureFrame, userZoom: Float,
        userOffsetX: Float, userOffsetY: Float,
        viewWidth: Float, viewHeight: Float
    ): PictureFrame? {
        if (frame.width <= 0 || frame.height <= 0 || userZoom <= 0) return null
        // Maps view edges into frame coordinates by removing the offset and dividing by zoom, then
        // clips to the frame.
        val visLeft = max((0f - userOffsetX) / userZoom, frame.left)
        val visTop = max((0f - userOffsetY) / userZoom, frame.top)
        val visRight = min((viewWidth - userOffsetX) / userZoom, frame.right)
        val visBottom = min((viewHeight - userOffsetY) / userZoom, frame.bottom)
        if (visRight <= visLeft || visBottom <= visTop) return null
        // The visible area is returned as fractions of the frame, each within 0..1.
        return PictureFrame(
            left = (visLeft - frame.left) / frame.width,
            top = (visTop - frame.top) / frame.height,
            width = (visRight - visLeft) / frame.width,
            height = (visBottom - visTop) / frame.height
        )
    }

    fun interpolateValue(targetIndex: Int, values: Map<Int, Double>): Double? {
        // Exact key first, else the nearest lower key, else the nearest higher; e.g. keys 2 and 8
        // with target 5 give the value at 2.
        values[targetIndex]?.let { return it }
        values.keys.filter { it < targetIndex }.maxOrNull()?.let { return values[it] }
        values.keys.filter { it > targetIndex }.minOrNull()?.let { return values[it] }
        return null
    }
}
