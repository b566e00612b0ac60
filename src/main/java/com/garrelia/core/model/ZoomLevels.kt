package com.garrelia.core.model

import com.garrelia.core.localization.Localizer
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Fixed zoom steps. Stepping from a value off the ladder snaps to the next step in that
 * direction.
 */
object ZoomLevels {
    val levels: List<Float> = listOf(0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.35f, 1.5f, 1.75f, 2.0f)

    fun stepZoom(current: Float, direction: Int): Float {
        // A value within 0.001 of a step counts as that step.
        val exact = levels.indexOfFirst { abs(it - current) < 0.001f }
        val base = when {
            exact >= 0 -> exact
            // Off the ladder, stepping starts from the neighbouring step. For example, 1.25 steps
            // up from index 4 to 1.35 and down from index 5 to 1.2. Below the lowest step, going
            // up gives -1+1=0. Above the highest step, going down starts from size.
            direction > 0 -> levels.indexOfLast { it < current }
            else -> levels.indexOfFirst { it > current }.let { if (it < 0) levels.size else it }
        }
        return levels[(base + direction).coerceIn(0, levels.size - 1)]
    }

    fun formatPercent(value: Float): String = Localizer.localize("%1\$@%", (value * 100).roundToInt())

    fun clamp(value: Float): Float =
        if (value.isNaN()) 1f else value.coerceIn(levels.first(), levels.last())
}
