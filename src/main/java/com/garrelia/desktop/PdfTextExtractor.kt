/*
 * Extracts one page's text with a box per glyph. It runs the collecting stripper over just that
 * page and converts the collected list into BoxedText.
 */
package com.garrelia.desktop

import com.garrelia.core.markup.PageRect
import com.garrelia.core.notes.BoxedText
import org.apache.pdfbox.pdmodel.PDDocument

internal object PdfTextExtractor {

    /** Rotated pages give empty text unless [strict] is set. */
    fun extractPageNotes(document: PDDocument, pageIndex: Int, strict: Boolean = false): BoxedText {
        if (pageIndex !in 0 until document.numberOfPages) return BoxedText("", emptyList())

        val rotation = document.getPage(pageIndex).rotation
        // A rotation of 360 counts as unrotated because of the modulo.
        if (!strict && rotation % 360 != 0) {
            return BoxedText("", emptyList())
        }

        val results = ArrayList<Pair<String, PageRect?>>()
        val collector = PageTextCollector(results).apply {
            // The stripper's page numbers are 1-based, so both bounds select just this page.
            startPage = pageIndex + 1
            endPage = pageIndex + 1
            lineSeparator = "\n"
            wordSeparator = " "
            pageStart = ""; pageEnd = ""
            paragraphStart = ""; paragraphEnd = ""
            articleStart = ""; articleEnd = ""
        }
        // If extraction fails, whatever was collected up to that point is kept.
        runCatching {
            collector.getText(document)
        }

        // Drop trailing separators, which carry no box
        while (results.isNotEmpty() && results.last().second == null) {
            results.removeAt(results.size - 1)
        }

        return BoxedText.fromPairs(results)
    }
}
