/*
 * Checks the reflowable reader's look through helper calls. Each test builds its inputs as locals
 * and asserts on returned values, so the tests share no state. The layout helpers choose between
 * one and two pages and size the column. The palette helpers tidy and convert hex colours. Easier
 * Reading settings are applied and then undone, notes are ordered, searched and styled, and
 * PageTextTransformation turns a manuscript's blocks into paragraph styles.
 */
package com.garrelia.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.garrelia.core.epub.CssBuilder
import com.garrelia.core.epub.PageLayout
import com.garrelia.core.manuscript.Manuscript
import com.garrelia.core.manuscript.StyledText
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NotePreferences
import com.garrelia.core.notes.NoteSortOrder
import com.garrelia.core.reader.ColorPalette
import com.garrelia.core.reader.EasierReading
import com.garrelia.core.reader.ReadingSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** How the reflowable reader looks: pages side by side, a theme's colours, Easier Reading, notes and manuscripts. */
class ReadingLookTest {
    @Test
    fun `two pages stand side by side only on a wide window, a page without a partner is centred`() {
        val settings = ReadingSettings()
        // With default settings, a 1400 by 860 window gets two columns and a 640-wide one does
        // not.
        assertTrue(CssBuilder.shouldUseTwoColumns(settings, 1400.0, 860.0, false))
        assertFalse(CssBuilder.shouldUseTwoColumns(settings, 640.0, 860.0, false))
        // With twoPages off, even the 1400-wide window keeps to one column.
        assertFalse(CssBuilder.shouldUseTwoColumns(settings.copy(twoPages = false), 1400.0, 860.0, false))
        // The last page of a chapter of five has no partner, and is centred in the pane.
        assertEquals(4, PageLayout.nextPageIndex(3, 5))
        // Index 4 is the last of five pages (0 to 4), so it has no next page to pair with.
        assertNull(PageLayout.nextPageIndex(4, 5))
        // The single page is offset by half the leftover width: (1400 − 700) / 2 = 350.
        assertEquals(350, PageLayout.centerOffset(1400, 700))
        // A single page on a wide window keeps to a comfortable column.
        assertEquals(680f, ReaderLayoutMetrics.columnWidth(1400f, false))
        // With the flag true, the column nearly fills the window: 1276 of 1400, against 680 with
        // it false.
        assertEquals(1276f, ReaderLayoutMetrics.columnWidth(1400f, true))
    }

    @Test
    fun `a theme's colour is taken from a swatch, by hue, or typed, and a typed one must be whole`() {
        // Surrounding spaces are trimmed, the digits upper-cased and a leading # added.
        assertEquals("#C7EDCC", ColorPalette.normalizeHex(" c7edcc "))
        // Only five hex digits is not a whole colour, so normalisation gives null.
        assertNull(ColorPalette.normalizeHex("#C7EDC"))
        val (hue, saturation, value) = ColorPalette.hexToHsv("#8B0000")
        // Converting to HSV and back returns the same hex string.
        assertEquals("#8B0000", ColorPalette.hsvToHex(hue, saturation, value))
        // The swatch palette holds 30 colours.
        assertEquals(30, ColorPalette.palette.size)
    }

    @Test
    fun `Easier Reading loosens the spacing with its font and Off brings back the reader's own, whatever family came between`() {
        // These are the reader's own settings, which Off must bring back.
        val own = ReadingSettings(lineHeight = 1.3, justified = true, letterSpacing = 0.02)
        val lexend = EasierReading.withFont(own, "Lexend")
        assertEquals("Lexend", lexend.customFont)
        assertEquals(1.6, lexend.lineHeight)
        assertFalse(lexend.justified)
        // Changing to a second font while Easier Reading is on must not overwrite the saved
        // settings.
        val andika = EasierReading.withFont(lexend, "Andika")
        // The restored values come from before the first withFont, not from the Lexend state.
        val off = EasierReading.restoreBefore(andika)
        assertEquals(own.lineHeight, off.lineHeight)
        assertEquals(own.letterSpacing, off.letterSpacing)
        assertTrue(off.justified)
        assertNull(off.customFont)
        // After restoring, no saved copy remains.
        assertFalse(EasierReading.hasBefore(off))
    }

    @Test
    fun `the notes list keeps the book's order, finds notes by their words, and own looks are kept`() {
        // Each note spans three characters and its createdAt equals its start, so creation order
        // (c, a, b) differs from book order.
        fun note(id: String, chapter: String, start: Int, quote: String, text: String = "") =
            ReadingNote(id = id, bookId = "b", format = BookFormat.epub, chapterPath = chapter, rangeStart = start, rangeEnd = start + 3, quote = quote, text = text, createdAt = start.toLong())
        // Note "a" names its chapter "CH1.xhtml", yet the sort below places it with "ch1.xhtml",
        // so the chapter match ignores case.
        val notes = listOf(note("c", "ch2.xhtml", 5, "wheel"), note("b", "ch1.xhtml", 40, "mill", "the old mill"), note("a", "CH1.xhtml", 10, "river"))
        val spine = listOf("cover.xhtml", "ch1.xhtml", "ch2.xhtml")
        // The order follows the spine, then the offset: a (ch1, 10), b (ch1, 40), c (ch2, 5).
        assertEquals(listOf("a", "b", "c"), NoteSortOrder.position.sortNotes(notes, spine).map { it.id })
        // Only b matches, through its text "the old mill", regardless of case; its quote is just
        // "mill".
        assertEquals(listOf("b"), notes.filter { it.matchesQuery("OLD MILL") }.map { it.id })
        val red = NoteStyle().withCustomColor("#8b0000")
        var prefs = NotePreferences().withColorSlot(red.customColor!!)
        // The slot already holds red's colour, so the same colour written in upper case is
        // refused.
        assertFalse(prefs.canAddColorSlot("#8B0000"))
        // The style counts as unsaved until it is added as a favourite.
        assertTrue(prefs.isUnsavedStyle(red))
        // A blank name gives the favourite a numbered default name.
        prefs = prefs.addFavorite(red, " ")
        assertEquals("My Design 1", prefs.favorites.single().name)
        assertFalse(prefs.isUnsavedStyle(red))
        // Parsed back, the favourite's highlight colour is the NoteColor nearest the custom red.
        assertEquals(NoteColor.nearest(com.garrelia.core.model.RgbColor.parseHex("#8B0000")!!), prefs.favorites.single().parseStyle().highlightColor)
    }

    @Test
    fun `the manuscript editor indents list items by level and centres pictures`() {
        // There are two bulleted items at levels 0 and 1, then a picture keyed "map".
        val text = StyledText.fromBlocks(
            listOf(
                Manuscript.Block.ListItem(Manuscript.ListKind.bulleted, 0, listOf(Manuscript.Run("first"))),
                Manuscript.Block.ListItem(Manuscript.ListKind.bulleted, 1, listOf(Manuscript.Run("deeper"))),
                Manuscript.Block.Picture("map"),
            ),
        )
        // Filtering the manuscript's own text, with the picture "map" given a height of 120 sp.
        val shown = PageTextTransformation(text, mapOf("map" to 120.sp), { null }, Color.Gray).filter(AnnotatedString(text.text)).text
        // Sorting by start puts the styles in block order.
        val styles = shown.paragraphStyles.sortedBy { it.start }
        // Level 0 indents 24 sp and level 1 indents 48 sp.
        assertEquals(listOf(24.sp, 48.sp), styles.take(2).map { it.item.textIndent?.restLine })
        assertEquals(TextAlign.Center, styles.last().item.textAlign)
        // The picture's paragraph is as tall as the height given for "map".
        assertEquals(120.sp, styles.last().item.lineHeight)
        // Text that is not the manuscript's (while typing runs ahead of it) is shown as it is.
        assertTrue(PageTextTransformation(text, emptyMap(), { null }, Color.Gray).filter(AnnotatedString("typed")).text.paragraphStyles.isEmpty())
    }
}
