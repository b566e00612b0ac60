/*
 * Tests how HighlightFormatter labels where a TextMatch sits, and how it puts the book title in
 * front when showLocation is true.
 */
package com.garrelia.core.reader

import com.garrelia.core.search.TextMatch
import kotlin.test.Test
import kotlin.test.assertEquals

/** The place line above a passage found in a book. */
class HighlightFormatterTest {
    private fun match(chapter: Int, heading: String?, title: String = "") =
        TextMatch(title = title, chapter = chapter, path = null, heading = heading, offset = 0, matched = "word")

    @Test
    fun `a found passage is placed by page, heading or chapter, and by book among many`() {
        // Paged books show chapter + 1 as the page, so chapter 2 is Page 3 and the heading is
        // ignored.
        assertEquals("Page 3", HighlightFormatter.placeLabel(match(2, "Ignored"), isPaged = true))
        assertEquals("The Storm", HighlightFormatter.placeLabel(match(2, "The Storm"), isPaged = false))
        // A blank heading falls back to Chapter with chapter + 1.
        assertEquals("Chapter 3", HighlightFormatter.placeLabel(match(2, " "), isPaged = false))
        // The title and the place are joined by a middle dot.
        assertEquals("Dune · The Storm", HighlightFormatter.format(match(2, "The Storm", "Dune"), showLocation = true))
        assertEquals("The Storm", HighlightFormatter.format(match(2, "The Storm", "Dune"), showLocation = false))
    }
}
