package com.garrelia.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

/** Shared slider presentation constants and keyboard stepping. */
object SliderDefaults {
    val iconSize: Dp = 22.dp
    val spacing: Dp = 4.dp

    /** Secondary star/icon tint, with a lower alpha when not enabled. */
    fun starTint(enabled: Boolean): Color =
        Color(0xFF787880).copy(alpha = if (enabled) 0.42f else 0.26f)

    /**
     * Steps a slider value from a key press: arrow keys move by one step, page keys
     * by at least a tenth of the range, Home/End jump to the ends. The result is
     * clamped to `range` and, when `steps` > 0, snapped to the nearest step grid.
     * Returns null for other keys or an empty range.
     */
    fun stepSliderValue(
        key: Key,
        current: Float,
        range: ClosedFloatingPointRange<Float>,
        steps: Int,
        step: Float?,
    ): Float? {
        // An empty or inverted range returns null here, before any division by span.
        val span = range.endInclusive - range.start
        if (span <= 0f) return null
        // An explicit step wins. Otherwise steps > 0 gives one grid interval, e.g. range 0..1 with
        // steps 4 moves by 0.2, and no steps gives a hundredth of the span.
        val increment = step ?: if (steps > 0) span / (steps + 1) else span / 100f
        val next = when (key) {
            Key.DirectionRight, Key.DirectionUp -> current + increment
            Key.DirectionLeft, Key.DirectionDown -> current - increment
            // Page keys move at least a tenth of the span, e.g. 10 on 0..100 with increment 1.
            Key.PageUp -> current + maxOf(increment, span / 10f)
            Key.PageDown -> current - maxOf(increment, span / 10f)
            Key.MoveHome -> range.start
            Key.MoveEnd -> range.endInclusive
            else -> return null
        }.coerceIn(range.start, range.endInclusive)
        if (steps <= 0) return next
        val snap = span / (steps + 1)
        // Snaps to the grid, e.g. 0..1, steps 4, next 0.37: 0.37 / 0.2 = 1.85 rounds to 2, giving
        // 0.4. The clamp catches rounding past the ends.
        return (range.start + ((next - range.start) / snap).roundToInt() * snap)
            .coerceIn(range.start, range.endInclusive)
    }
}
