/*
 * Extends the PDFBox text stripper so extracted text lands in a caller-owned list instead of a
 * string. Each glyph becomes one entry with its box, and word and line breaks become entries with
 * a null box.
 */
package com.garrelia.desktop

import com.garrelia.core.markup.PageRect
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

internal class PageTextCollector(
    private val results: ArrayList<Pair<String, PageRect?>>
) : PDFTextStripper() {

    override fun writeString(text: String, textPositions: List<TextPosition>) {
        for (position in textPositions) {
            // Glyphs with no or empty Unicode mapping are skipped and get no entry.
            val unicode = position.unicode ?: continue
            if (unicode.isEmpty()) continue
            val bottom = position.yDirAdj.toDouble()
            // yDirAdj is the glyph baseline, so subtracting the height gives the top edge.
            val top    = bottom - position.heightDir
            val left   = position.xDirAdj.toDouble()
            results += unicode to PageRect(left, top, (position.xDirAdj + position.widthDirAdj).toDouble(), bottom)
        }
    }

    override fun writeWordSeparator() { results += " " to null }

    override fun writeLineSeparator() { results += "\n" to null }
}
