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
    // A look with no style draws nothing.
    val style = look.style ?: return
    val color = Color(look.color.red, look.color.green, look.color.blue)
    for (rect in rects) {
        val left = (rect.minX * size.width).toFloat()
        val top = (rect.minY * size.height).toFloat()
        val right = (rect.maxX * size.width).toFloat()
        val bottom = (rect.maxY * size.height).toFloat()
        when (style) {
            // The fill extends scale beyond each edge at 30% opacity.
            SpokenLook.Style.fill -> drawRect(
                color = color.copy(alpha = 0.3f),
                topLeft = Offset(left - scale, top - scale),
                size = Size(right - left + 2 * scale, bottom - top + 2 * scale),
            )
            else -> {
                // Thickness follows the rect's height, at least 1.5 × scale.
                val thickness = max(1.5f * scale, (bottom - top) * 0.08f)
                // An underline is centred one thickness below the rect, so it spans bottom + t/2
                // to bottom + 1.5t. A rect 50 high at scale 1 gets t = max(1.5, 4) = 4.
                val y = if (style == SpokenLook.Style.underline) bottom + thickness else (top + bottom) / 2
                drawRect(
                    color = color,
                    topLeft = Offset(left, y - thickness / 2),
                    size = Size(right - left, thickness),
                )
            }
        }
    }
}
