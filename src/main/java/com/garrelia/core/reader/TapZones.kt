/*
 * Maps a tap's horizontal position to a reader action and a signed step.
 */
package com.garrelia.core.reader

object TapZones {
    enum class TapAction {
        Turn,
        Scroll,
        Controls,
    }

    fun resolve(
        x: Double,
        width: Double,
        isPaged: Boolean,
        isScroll: Boolean,
        direction: Int,
    ): Pair<TapAction, Int> {
        // A width of zero or less is treated as 1.0. The outer 22% on each side are tap zones:
        // with width 1000, x below 220 is left and x above 780 is right.
        val w = if (width > 0) width else 1.0
        val isLeft = x < w * 0.22
        val isRight = x > w * 0.78

        // Paged mode is checked first, and scroll mode reverses the sign used by paging; middle
        // taps give Controls with step 0.
        return when {
            isPaged && isLeft -> TapAction.Turn to -direction
            isPaged && isRight -> TapAction.Turn to direction
            isScroll && isLeft -> TapAction.Scroll to direction
            isScroll && isRight -> TapAction.Scroll to -direction
            else -> TapAction.Controls to 0
        }
    }
}
