package com.garrelia.desktop

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

object TextStyleFactory {
    // Heading scaling + centering + body-text justification in one factory. Headings 1..6 are bold, scaled by 1.7 - 0.12 * level, with a 1.8x line height; preformatted text is monospace at 0.85x.
    fun styleFor(block: TextBlock.Words, base: TextStyle, justifyBodyText: Boolean): TextStyle {
        val size = base.fontSize.value.toDouble()
        val styled = when {
            // Heading level is checked first, so a preformatted heading gets heading styling.
            block.level in 1..6 -> {
                // Level 1 scales to 1.58x and level 6 to 0.98x.
                val scale = (1.7 - block.level * 0.12)
                // Line height uses the base size, not the scaled heading size.
                base.copy(fontSize = (size * scale).sp, fontWeight = FontWeight.Bold, lineHeight = (size * 1.8).sp)
            }
            block.preformatted -> base.copy(fontSize = (size * 0.85).sp, fontFamily = FontFamily.Monospace)
            else -> base
        }
        return styled.copy(textAlign = textAlignFor(block, justifyBodyText))
    }
    // Centered (centered block or heading 1) > justified plain body-paragraph > default start.
    fun textAlignFor(block: TextBlock.Words, justifyBodyText: Boolean): TextAlign = when {
        block.centered || block.level == 1 -> TextAlign.Center
        // Only level-0 blocks that are neither preformatted nor rows are justified.
        justifyBodyText && block.level == 0 && !block.preformatted && !block.row -> TextAlign.Justify
        else -> TextAlign.Start
    }

    // Paragraph indent: 24 per indent level.
    fun indentFor(block: TextBlock.Words): Int = 24 * block.indent
}
