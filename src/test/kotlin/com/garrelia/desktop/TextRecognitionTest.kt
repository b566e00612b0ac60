package com.garrelia.desktop

import com.garrelia.stubs.WebStandIns
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The words of a scanned page read with Tesseract, its English file fetched from the download
 * mirror (the web stand-ins serve Debian's tesseract-ocr-eng) and checked against the program's
 * own size and hash.
 */
class TextRecognitionTest {
    companion object {
        @JvmStatic @BeforeAll fun point() = WebStandIns.point()
        @JvmStatic @AfterAll fun restore() = WebStandIns.restore()
    }

    @Test
    fun `a scanned page's words are read once its language file is fetched`() {
        val lines = listOf("seven amber lanterns glow", "over the quiet harbour")
        val page = BufferedImage(1400, 500, BufferedImage.TYPE_INT_RGB)
        page.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, page.width, page.height)
            color = Color.BLACK
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            font = Font(Font.SERIF, Font.PLAIN, 64)
            lines.forEachIndexed { i, line -> drawString(line, 80, 160 + i * 140) }
            dispose()
        }
        assertEquals(lines, TesseractOcr.recognize(page, "en").map { it.text.trim() })
    }
}
