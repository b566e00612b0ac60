package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer
import com.garrelia.core.notes.BoxedText
import com.garrelia.core.search.FoldedTextIndex
import com.garrelia.core.search.SearchIndex

/**
 * Finding things in the book: the text of page markup (boxes and text
 * shapes) and of OCR'd notes. Matching goes through [FoldedTextIndex], so it
 * ignores case and accents.
 */
object MarkupSearch {

    /**
     * True when every term of [query] is found in [text]; false when the
     * query has no terms.
     */
    fun containsAllTerms(query: String, text: String): Boolean {
        // An empty term list returns false here, because all() on an empty list would otherwise
        // report a match.
        val terms = SearchIndex.tokenize(query)
        if (terms.isEmpty()) return false
        val idx = FoldedTextIndex(text)
        return terms.all { idx.find(it) != null }
    }

    /**
     * Every folded occurrence of each term of [query] in [text], as ranges
     * in the text's own indices, grouped by term.
     */
    fun findMatchRanges(query: String, text: String): List<IntRange> {
        val idx = FoldedTextIndex(text)
        val out = mutableListOf<IntRange>()
        for (term in SearchIndex.tokenize(query)) {
            var offset = 0
            // Each pass resumes at the end of the last match, so occurrences of one term never
            // overlap.
            while (offset < text.length) {
                val r = idx.find(term, offset) ?: break
                // A zero-length match would leave offset unchanged and loop forever.
                if (r.length <= 0) break
                out.add(r.start until r.end)
                offset = r.end
            }
        }
        return out
    }

    /**
     * Searches the markup of [pages] for [query]: each box by its "text"
     * field and each text shape by its text. Results keep page order.
     *
     * @param query The search text; all of its terms must match.
     * @param pages The 0-based pages to search, in order.
     * @param pageAt Produces one page's markup.
     */
    fun searchMarkup(
        query: String,
        pages: List<Int>,
        pageAt: (Int) -> MarkupPage,
    ): List<SearchHit> {
        // A blank query returns before any page is built.
        if (query.isBlank()) return emptyList()
        val hits = mutableListOf<SearchHit>()
        for (page in pages) {
            val built = pageAt(page)
            val scale = built.pdfCoordinateScale
            for (box in built.rawBoxes) {
                val text = JsonReader.getString(box, "text") ?: continue
                if (containsAllTerms(query, text)) {
                    hits.add(SearchHit(page, text, listOf(InkRect.boundsOf(BadgeLayout.boxBounds(box, scale)))))
                }
            }
            // A text shape is searched by the text it draws.
            for (cb in BadgeLayout.textShapes(built)) {
                val text = cb.text ?: continue
                if (containsAllTerms(query, text)) {
                    hits.add(SearchHit(page, text, listOf(cb.bounds)))
                }
            }
        }
        return hits
    }

    /**
     * Finds [query] in the OCR'd notes of the first [pageCount] pages. Each
     * hit carries its page, the line around the match (at most 220
     * characters) and the boxes of the matched text.
     *
     * @param query The search text; surrounding whitespace is ignored.
     * @param pageCount How many pages to search, in order.
     * @param maxHits The cap on returned hits.
     * @param noteAt Produces one page's note, or null when it has none.
     */
    fun searchNotes(
        query: String,
        pageCount: Int,
        maxHits: Int = 300,
        noteAt: (Int) -> BoxedText?,
    ): List<SearchHit> {
        val needle = query.trim()
        if (needle.isEmpty()) return emptyList()
        val hits = mutableListOf<SearchHit>()
        for (page in 0 until pageCount) {
            val note = noteAt(page) ?: continue
            val shown = note.text
            if (shown.isBlank()) continue
            // Line breaks are folded to spaces so a match may cross them.
            val folded = FoldedTextIndex(shown.replace('\n', ' '))
            var offset = 0
            // [maxHits] caps the total across all pages.
            while (offset < shown.length) {
                val run = folded.find(needle, offset) ?: break
                // A zero-length match would not advance offset and would repeat forever.
                if (run.length <= 0) break
                // The highlight comes from the note's boxes for the match; the
                // context is the whole line holding it.
                val pair = note.boxesAndCounts(run.start, run.end)
                val rects = pair.first.map { InkRect(it.minX, it.minY, it.maxX, it.maxY) }
                // With no earlier newline, lastIndexOf gives -1, and +1 gives 0. For "ab\ncd" with
                // a match at 3, the break at 2 gives lineStart 3.
                val lineStart = if (run.start == 0) 0
                    else shown.lastIndexOf('\n', run.start - 1) + 1
                // The search for the end starts at run.end, so a match that crosses a break takes
                // in every line it touches.
                val lineEnd = shown.indexOf('\n', run.end).let { if (it < 0) shown.length else it }
                // A line that spans breaks is joined with spaces; only its first 220 characters
                // are kept.
                val line = shown.substring(lineStart, lineEnd).replace("\n", " ")
                hits.add(SearchHit(page, line.take(220), rects))
                // Returning here stops the remaining pages too, so the cap is global.
                if (hits.size >= maxHits) return hits
                offset = run.end
            }
        }
        return hits
    }

    /** One search result: the 0-based page, the matched text and its frames. */
    data class SearchHit(val page: Int, val text: String, val frames: List<InkRect>) {
        override fun toString(): String = "Hit(page=$page, text=$text, frames=$frames)"
    }

    /**
     * Scales a note's boxes: x by 1000 / [sourceWidth], y by
     * (1000 / [captureEdge]) / [sourceHeight], with [captureEdge] kept at
     * least 0.01. The note is returned unchanged when either source size is
     * not positive.
     */
    fun scaleNote(
        note: BoxedText,
        sourceWidth: Double,
        sourceHeight: Double,
        captureEdge: Double,
    ): BoxedText {
        if (sourceWidth <= 0 || sourceHeight <= 0) return note
        // The 0.01 floor keeps a zero or negative captureEdge from dividing by zero. For
        // captureEdge 2, sourceHeight 500 and sourceWidth 2000, sy is 1 and sx is 0.5.
        val denom = 1000.0 / maxOf(captureEdge, 0.01)
        val sx = 1000.0 / sourceWidth
        val sy = denom / sourceHeight
        // Null boxes stay null, so the list keeps its length and order.
        val scaled = note.boxes.map { box ->
            box?.let { PageRect(it.minX * sx, it.minY * sy, it.maxX * sx, it.maxY * sy) }
        }
        return BoxedText(note.text, scaled)
    }

    /**
     * Localized header for the book results; once [cap] reaches 300 it says
     * that only the first 300 are listed.
     */
    fun sectionLabel(cap: Int): String =
        if (cap >= 300) Localizer.localize("In the Book (the first 300)")
        else Localizer.localize("In the Book")

    /**
     * True when [query] is not blank, all three counts are zero and
     * [isEditing] is false.
     */
    fun isQueryOnly(
        query: String,
        selectedShapes: Int,
        selectedBoxes: Int,
        selectedNotes: Int,
        isEditing: Boolean,
    ): Boolean =
        !query.isBlank() && selectedShapes == 0 && selectedBoxes == 0 && selectedNotes == 0 && !isEditing

}
