package com.garrelia.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.garrelia.core.markup.PageRect
import com.garrelia.core.reader.SpokenLook
import kotlin.math.max

/**
 * Paints the spoken look's marks for [rects] (page fractions) onto this scope:
 * a translucent fill padded by [scale], or a bar under or through each rect.
 */
public fun DrawScope.drawHighlights(
    rects: List<PageRect>,
    look: SpokenLook,
    scale: Float,
) {
    // Marks that style the words themselves (a highlight, coloured words) fill their boxes; the
    // others draw their line.
    val line = look.decoration
    val color = Color(look.color.r, look.color.g, look.color.b)
    for (rect in rects) {
        val left = (rect.minX * size.width).toFloat()
        val top = (rect.minY * size.height).toFloat()
        val right = (rect.maxX * size.width).toFloat()
        val bottom = (rect.maxY * size.height).toFloat()
        when (line) {
            // The fill extends scale beyond each edge at 30% opacity.
            null -> drawRect(
                color = color.copy(alpha = 0.3f),
                topLeft = Offset(left - scale, top - scale),
                size = Size(right - left + 2 * scale, bottom - top + 2 * scale),
            )
            else -> {
                // Thickness follows the rect's height, at least 1.5 × scale.
                val thickness = max(1.5f * scale, (bottom - top) * 0.08f)
                // An underline is centred one thickness below the rect, so it spans bottom + t/2
                // to bottom + 1.5t. A rect 50 high at scale 1 gets t = max(1.5, 4) = 4.
                val y = if (!line.over) bottom + thickness else (top + bottom) / 2
                drawRect(
                    color = color,
                    topLeft = Offset(left, y - thickness / 2),
                    size = Size(right - left, thickness),
                )
            }
        }
    }
}
