package com.garrelia.desktop

import androidx.compose.ui.geometry.Rect
import com.garrelia.core.epub.BooleanRules
import com.garrelia.core.reader.ReadingSettings
import kotlin.math.max
import kotlin.math.roundToInt

/** Where a page's content sits on the rendered page, in image pixels. */
internal data class PageFrame(
    val width: Int,
    val height: Int,
    val two: Boolean,
    val pageWidth: Int,
    val left: Int,
    val right: Int,
    val top: Int,
    val bottom: Int,
) {
    /**
     * Floored at 1 so margins wider than the pane never give a zero or negative size.
     */
    val contentWidth: Int get() = max(pageWidth - left - right, 1)
    val contentHeight: Int get() = max(height - top - bottom, 1)

    /** The pane spans of a two-page spread, empty for a single page. */
    val pageRects: List<Rect>
        get() = if (!two) emptyList() else listOf(
            Rect(0f, 0f, pageWidth.toFloat(), height.toFloat()),
            Rect(pageWidth.toFloat(), 0f, (pageWidth * 2).toFloat(), height.toFloat()),
        )

    companion object {
        /**
         * Lays out a rendered page of [packedSize] (width in the high 32 bits,
         * height in the low 32 bits) rendered at [baseScale].
         */
        fun create(packedSize: Long, settings: ReadingSettings, baseScale: Float, preferTwo: Boolean): PageFrame {
            // The high 32 bits hold the width and toInt keeps the low 32 bits, so
            // 0x00000400_00000300 gives width 1024, height 768.
            val width = (packedSize shr 32).toInt()
            val height = packedSize.toInt()
            // The fit decision is made in page-point space.
            val pointWidth = width.toDouble() / baseScale
            val pointHeight = height.toDouble() / baseScale
            val twoPage = BooleanRules.applies(false, !settings.fitsTwoPages(pointWidth, pointHeight), preferTwo)
            // Each pane of a spread takes half the width, and an odd width drops a pixel: 1025
            // gives 512.
            val pageWidth = if (twoPage) width / 2 else width
            val clamped = settings.clamped()
            val shift = clamped.pageShift(28.0, 20.0, pointHeight)
            // Left and right margins are fractions of one pane's width, while top and bottom come
            // from the shift scaled by baseScale into image pixels.
            return PageFrame(
                width = width,
                height = height,
                two = twoPage,
                pageWidth = pageWidth,
                left = (clamped.margin * pageWidth).roundToInt(),
                right = (clamped.rightMargin * pageWidth).roundToInt(),
                top = (shift.first * baseScale).roundToInt(),
                bottom = (shift.second * baseScale).roundToInt(),
            )
        }
    }
}
