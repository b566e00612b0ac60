package com.garrelia.desktop

import kotlin.math.max
import kotlin.math.min

/** Width rules for the settings dialog and the reading column. The reading column leaves a margin
 *  around the content and, on wide windows, is narrowed to a fraction of the window with a ceiling. */
object ReaderLayoutMetrics {
    private const val DIALOG_MAX = 400f
    private const val DIALOG_MARGIN = 32f
    private const val READER_MARGIN = 64f
    private const val READER_PADDING = 60f
    private const val COLUMN_CEILING = 680f
    private const val COLUMN_FRACTION = 0.62f
    private const val TWO_COLUMN_WINDOW = 700f
    fun dialogWidth(windowWidthPx: Float): Float =
        min(DIALOG_MAX, windowWidthPx - DIALOG_MARGIN).coerceAtLeast(0f)
    fun columnWidth(windowWidthPx: Float, spreadOnNarrowWindow: Boolean): Float {
        // Margin and padding together take 124 px, floored at zero.
        val contentPaddingWidth = max(0f, windowWidthPx - READER_MARGIN - READER_PADDING)
        val targetWidth = if (spreadOnNarrowWindow || windowWidthPx < TWO_COLUMN_WINDOW) {
            contentPaddingWidth
        } else {
            // From 700 px, unless spread: 1000 px gives min(620, 680, 876) = 620.
            min(windowWidthPx * COLUMN_FRACTION, min(COLUMN_CEILING, contentPaddingWidth))
        }
        return targetWidth
    }
}
