/*
 * Tests NoteExporter's four outputs for one book of three notes: Markdown with front matter, CSV,
 * highlight JSON records and a Notion page id. The middle note has only blank text, so Markdown
 * still gives it an empty entry, while CSV and JSON skip it but keep the 1-based position numbers
 * 1 and 3. Dates are taken from createdAt in milliseconds and written in UTC, and the export date
 * comes from the now argument.
 */
package com.garrelia.core.notes

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.JsonPrimitive

class NotesExportTest {
    /**
     * One day in milliseconds, so createdAt = day falls on 1970-01-02.
     */
    private val day = 86_400_000L

    private val book = ExportedBook(
        title = "Dune",
        authors = listOf("Frank Herbert"),
        notes = listOf(
            ReadingNote(
                id = "n1", bookId = "b1", format = BookFormat.epub, locationLabel = "Chapter 1",
                text = " Lovely ", createdAt = 0L, quote = "A \"quoted\", line\nsecond",
            ),
            // Nothing to export: skipped, but it still takes up a place in the numbering.
            ReadingNote(id = "n2", bookId = "b1", format = BookFormat.epub, text = "  ", createdAt = 0L),
            ReadingNote(id = "n3", bookId = "b1", format = BookFormat.epub, text = "Just a thought", createdAt = day),
        ),
    )

    @Test
    fun exportsNotesAsMarkdown() {
        // The count of 3 includes the blank note, and the blank note still gets its date line with
        // no body above it.
        assertEquals(
            """
            ---
            title: "Dune"
            author: "Frank Herbert"
            source: Calibre Reader
            highlights: 3
            exported: 1970-01-02
            tags: [books, highlights]
            ---

            # Dune
            *Frank Herbert*

            > A "quoted", line
            > second

            Lovely

            — Chapter 1 · 1970-01-01


            — 1970-01-01

            Just a thought

            — 1970-01-02

            """.trimIndent(),
            NoteExporter.toMarkdown(book, now = day),
        )
        assertEquals("Dune.md", NoteExporter.buildFileName(book))
        // The slash in "A/B" becomes a space, and the extension argument replaces "md".
        assertEquals("A B.csv", NoteExporter.buildFileName(book.copy(title = "A/B"), "csv"))
        // A title made only of unusable characters falls back to "Highlights".
        assertEquals("Highlights.md", NoteExporter.buildFileName(book.copy(title = "<>")))
    }

    @Test
    fun exportsNotesAsCsvWithQuotedFieldsAndCrlfRows() {
        // A field with a quote, comma or newline is wrapped in quotes with its inner quotes
        // doubled, while plain fields stay bare and empty ones stay empty.
        assertEquals(
            "Highlight,Title,Author,URL,Note,Location,Date\r\n" +
                "\"A \"\"quoted\"\", line\nsecond\",Dune,Frank Herbert,,Lovely,1,1970-01-01T00:00:00Z\r\n" +
                "Just a thought,Dune,Frank Herbert,,,3,1970-01-02T00:00:00Z\r\n",
            NoteExporter.toCsv(listOf(book)),
        )
    }

    @Test
    fun exportsNotesAsHighlightJson() {
        val records = NoteExporter.toHighlightJson(listOf(book))
        // Two records, not three: the blank note gives none.
        assertEquals(2, records.size)
        fun text(i: Int, key: String) = (records[i][key] as? JsonPrimitive)?.content
        assertEquals("A \"quoted\", line\nsecond", text(0, "text"))
        assertEquals("Lovely", text(0, "note"))
        assertEquals("Frank Herbert", text(0, "author"))
        assertEquals("Just a thought", text(1, "text"))
        // A note with no quote is the highlight itself, not a note on it.
        assertEquals(null, records[1]["note"])
        // Location is the note's position in the book's list as a string, the same 3 that CSV
        // writes.
        assertEquals("3", text(1, "location"))
        assertEquals("1970-01-02T00:00:00Z", text(1, "highlighted_at"))
    }

    @Test
    fun notionPageIdIsFoundInAPageAddress() {
        // The 32 hex digits at the end of the last path segment are lower-cased and hyphenated
        // 8-4-4-4-12, and the query string is ignored.
        assertEquals(
            "0123abcd-0123-abcd-0123-abcd0123abcd",
            NoteExporter.extractPageId("https://www.notion.so/team/My-Page-0123ABCD0123abcd0123abcd0123abcd?pvs=4"),
        )
        // A path segment without 32 hex digits yields no id.
        assertEquals(null, NoteExporter.extractPageId("https://www.notion.so/team/short"))
    }
}
