/*
 * Renders a 600×800 JPEG cover image. It fills a light background, draws the notebook ruling lines
 * from PdfNotebook scaled from page units to pixels, then wraps the title into at most three
 * centred bold lines over a translucent panel. The encoded bytes are returned.
 */
package com.garrelia.desktop

import com.garrelia.core.notebook.PageStyle
import com.garrelia.core.notebook.PdfNotebook
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object CoverImageRenderer {
    fun renderCoverImage(title: String, style: PageStyle): ByteArray {
        val width = 600
        val height = 800
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        graphics.color = Color(250, 250, 250)
        graphics.fillRect(0, 0, width, height)
        // A 595.28-unit page width maps onto 600 px, so scale ≈ 1.0079. Dividing the pixel height
        // by it gives ≈ 793.7 units, so the rules span the whole image.
        val scale = width / 595.28

        graphics.color = Color(217, 217, 217)
        graphics.stroke = BasicStroke(1.0f)
        for (rule in PdfNotebook.buildRules(style, 595.28, height / scale)) {
            graphics.drawLine((rule.x1 * scale).toInt(), (rule.y1 * scale).toInt(), (rule.x2 * scale).toInt(), (rule.y2 * scale).toInt())
        }

        graphics.font = Font("Serif", Font.BOLD, 52)
        val metrics = graphics.fontMetrics
        // Wrap the title word by word to fit the cover width.
        val lines = ArrayList<String>()
        var line = ""
        for (word in title.split(' ')) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // A line breaks only once it holds a word, so a single word wider than 480 px still
            // gets a line of its own.
            if (metrics.stringWidth(candidate) > width - 120 && line.isNotEmpty()) {
                lines.add(line)
                line = word
            } else {
                line = candidate
            }
        }
        if (line.isNotEmpty()) lines.add(line)
        // Extra lines are dropped. An empty title gives no lines, but a 32 px panel is still drawn
        // at mid-height.
        val shown = lines.take(3)
        val blockHeight = shown.size * metrics.height
        val top = (height - blockHeight) / 2
        graphics.color = Color(250, 250, 250, 230)
        graphics.fillRect(40, top - 16, width - 80, blockHeight + 32)
        graphics.color = Color(38, 38, 38)
        shown.forEachIndexed { index, text ->
            graphics.drawString(text, (width - metrics.stringWidth(text)) / 2, top + metrics.ascent + index * metrics.height)
        }
        graphics.dispose()
        val out = ByteArrayOutputStream()
        // The RGB image has no alpha, which suits JPEG encoding.
        ImageIO.write(image, "jpg", out)
        return out.toByteArray()
    }
}
