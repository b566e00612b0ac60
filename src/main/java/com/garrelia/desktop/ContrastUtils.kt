/*
 * Picks foreground colors that stay readable over a tinted backdrop, using the WCAG luminance
 * contrast ratio. backgroundFor builds the backdrop, and findReadableColor tests faded versions of
 * a color against that backdrop.
 */
package com.garrelia.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

object ContrastUtils {
    fun contrastRatio(first: Color, second: Color): Double {
        val l1 = first.luminance().toDouble()
        val l2 = second.luminance().toDouble()
        // The result is always at least 1. For example, white over black gives (1 + 0.05) / (0 +
        // 0.05) = 21.
        return (max(l1, l2) + 0.05) / (min(l1, l2) + 0.05)
    }

    fun backgroundFor(background: Color): Color {
        val alpha = 0.96f * background.alpha
        // Backgrounds with luminance above 0.18 are composited over black, and darker ones over
        // white. Each keeps 96% of its own alpha, so the backdrop always comes out opaque.
        return background.copy(alpha = alpha).compositeOver(if (background.luminance() > 0.18f) Color.Black else Color.White)
    }

    fun findReadableColor(color: Color, background: Color): Color {
        val resolvedBackground = backgroundFor(background)
        val steps = listOf(0.70f, 0.80f, 0.90f, 1.0f)
        // Tries alpha at 70%, 80%, 90% and then 100% of the color's own alpha, and returns the
        // first one that reaches a 4.5 ratio. If none passes, the color is returned unchanged.
        return steps.firstNotNullOfOrNull { alphaStep ->
            color.copy(alpha = alphaStep * color.alpha).takeIf { candidate ->
                contrastRatio(candidate.compositeOver(resolvedBackground), resolvedBackground) >= 4.5
            }
        } ?: color
    }

    val scrimColor = Color.Black.copy(alpha = 0.18f)

    val padding = 6.dp
}
