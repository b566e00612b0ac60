/*
 * Tests importing reading notes from Kindle clippings files, Markdown notes and highlight CSV
 * files. The pipeline is ClippingsParser.parseClippings or a HighlightParser method to flat
 * entries, mergeClippings to join notes with highlights and drop repeats, then toBooks to build
 * per-book JSON annotations. Metadata lines are read in several languages, with times resolved in
 * a given zone. Each assertion pins the shape of these entries, such as quote, note, location and
 * added time, that the later steps rely on.
 */
package com.garrelia.core.notes

import java.io.File
import java.nio.file.Files
import java.time.ZoneOffset
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonPrimitive

class NotesImportTest {
    private val dir: File = Files.createTempDirectory("notes-import").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Returns a field's string content, or null when it is missing or not a primitive.
     */
    private fun field(entry: kotlinx.serialization.json.JsonObject, key: String) =
        (entry[key] as? JsonPrimitive)?.content

    @Test
    fun importsAKindleClippingsFile() {
        val file = File(dir, "My Clippings.txt")
        // A leading byte-order mark and CRLF line ends, as the device writes them, must not break
        // parsing.
        file.writeText(
            "\uFEFFThe Hobbit (Tolkien, J. R. R.)\r\n" +
                "- Your Highlight on page 12 | Location 120-125 | Added on Monday, January 1, 2024 10:00:00 AM\r\n\r\n" +
                "In a hole in the ground there lived a hobbit.\r\n==========\r\n" +
                "The Hobbit (Tolkien, J. R. R.)\r\n" +
                "- Your Note on page 12 | Location 123 | Added on Monday, January 1, 2024 10:01:00 AM\r\n\r\n" +
                "Famous opening.\r\n==========\r\n" +
                "Dune (Frank Herbert)\r\n" +
                "- Your Bookmark on page 3 | Location 40 | Added on Monday, January 1, 2024 9:00:00 AM\r\n\r\n\r\n==========\r\n" +
                "Dune (Frank Herbert)\r\n" +
                "- Your Highlight on page 4 | Location 50-52 | Added on Monday, January 1, 2024 9:05:00 AM\r\n\r\n" +
                "I must not fear.\r\n==========\r\n" +
                // The same passage marked again, wider: it replaces the first highlight.
                "The Hobbit (Tolkien, J. R. R.)\r\n" +
                "- Your Highlight on page 12 | Location 120-130 | Added on Monday, January 1, 2024 10:02:00 AM\r\n\r\n" +
                "In a hole in the ground there lived a hobbit. Not a nasty, dirty, wet hole.\r\n==========\r\n",
        )
        assertTrue(ClippingsParser.isClippingsFile(file.name))
        assertTrue(NoteFileDetector.isHighlightsFile(file.path))

        val clippings = ClippingsParser.parseClippings(file.readText())
        // All five records are parsed, the bookmark among them; merging drops it later.
        assertEquals(5, clippings.size)
        val books = ClippingsParser.toBooks(ClippingsParser.mergeClippings(clippings))

        // Books come sorted by title; the bookmark adds nothing.
        assertEquals(listOf("Dune", "The Hobbit"), books.map { it.book?.title })
        assertEquals(listOf("J. R. R. Tolkien"), books[1].book?.authors)
        assertEquals(listOf("I must not fear."), books[0].annotations.map { field(it, "highlighted_text") })
        // The note at Location 123 lies inside 120-130, so it joins the wider highlight that
        // replaced the first one.
        val hobbit = books[1].annotations.single()
        assertEquals(
            "In a hole in the ground there lived a hobbit. Not a nasty, dirty, wet hole.",
            field(hobbit, "highlighted_text"),
        )
        assertEquals("Famous opening.", field(hobbit, "notes"))
        assertEquals("highlight", field(hobbit, "type"))

        // The id comes from the content, so importing the file again finds the same notes.
        val again = ClippingsParser.toBooks(ClippingsParser.mergeClippings(ClippingsParser.parseClippings(file.readText())))
        assertEquals(field(hobbit, "uuid"), field(again[1].annotations.single(), "uuid"))
        // Writing the book to JSON bytes and parsing it back with HighlightsFile gives the same
        // annotations.
        val dune = HighlightsFile.parse(books[0].toJsonBytes())
        assertEquals(books[0].annotations, dune.annotations)
    }

    @Test
    fun clippingMetadataIsReadInSeveralLanguages() {
        // The range 120-125 is read from the text after "Location".
        assertEquals(120..125, ClippingsParser.parseLocation("- Your Highlight on page 12 | Location 120-125"))
        // A reversed range collapses onto its start.
        assertEquals(200..200, ClippingsParser.parseLocation("- Ihre Markierung auf Seite 3 | Position 200-150"))
        // The French line is read for its page number, 7.
        assertEquals(7, ClippingsParser.parsePage("- Votre surlignement sur la page 7 | emplacement 88"))
        assertNull(ClippingsParser.parseLocation("- Your Bookmark on page 3"))
        // 1_704_103_200_000 ms is 2024-01-01T10:00Z, reading the 12-hour time in the UTC zone
        // passed.
        assertEquals(
            1_704_103_200_000L,
            ClippingsParser.parseAddedTime("- Your Note | Added on Monday, January 1, 2024 10:00:00 AM", ZoneOffset.UTC),
        )
        assertNull(ClippingsParser.parseAddedTime("- Your Note | Added on someday", ZoneOffset.UTC))
        // Italian, Portuguese and Russian lines with 24-hour times all give the same instant.
        for (meta in listOf(
            "- La tua nota | Aggiunto il lunedì 1 gennaio 2024 10:00:00",
            "- Sua nota | Adicionado em segunda-feira, 1 de janeiro de 2024 10:00:00",
            "- Ваша заметка | Добавлено: понедельник, 1 января 2024 г. в 10:00:00",
        )) assertEquals(1_704_103_200_000L, ClippingsParser.parseAddedTime(meta, ZoneOffset.UTC))
        assertEquals("Dune" to null, ClippingsParser.splitAuthor("Dune"))
        assertEquals("Dune" to "Frank Herbert", ClippingsParser.splitAuthor("Dune (Frank Herbert)"))
        // A title that begins with the other counts as a match.
        assertTrue(ClippingsParser.titlesMatch("Dune: Messiah", "Dune"))
        // Titles of punctuation alone never match, even each other.
        assertFalse(ClippingsParser.titlesMatch("!!!", "!!!"))
        // The .md path is refused by isClippingsFile.
        assertFalse(ClippingsParser.isClippingsFile("clippings/notes.md"))
    }

    @Test
    fun noteWithoutAHighlightStandsAlone() {
        val entries = ClippingsParser.mergeClippings(
            ClippingsParser.parseClippings(
                "Book\n- Your Highlight | Location 10-12\n\nQuoted\n==========\n" +
                    "Book\n- Your Note | Location 40\n\nLater thought\n==========\n" +
                    "Book\n- Your Note | Location 11\n\nFirst\n==========\n" +
                    "Book\n- Your Note | Location 11\n\nSecond\n==========\n",
            ),
        )
        // Location 11 is inside 10-12, so "First" is the highlight's note; the others carry no
        // quote.
        assertEquals(listOf("Quoted", null, null), entries.map { it.quote })
        // A highlight takes only one note; the next one at the same place stands on its own.
        assertEquals(listOf("First", "Later thought", "Second"), entries.map { it.note })
    }

    @Test
    fun importsAMarkdownNotesFile() {
        val file = File(dir, "notes-dune.md")
        file.writeText(
            """
            ---
            title: "Dune"
            author: Frank Herbert
            ---
            # A heading that is not the title
            > I must not fear.
            > Fear is the mind-killer.

            My favourite line.

            > The spice must flow.
            — Location 12
            """.trimIndent(),
        )
        // The front-matter title and author reach every entry, and the "#" heading is not taken as
        // the title.
        val entries = HighlightParser.parseMarkdown(file.readText(), file.path)
        assertEquals(listOf("Dune", "Dune"), entries.map { it.title })
        assertEquals("Frank Herbert", entries[0].author)
        // Consecutive quoted lines join with a newline, and the plain paragraph after them becomes
        // the note.
        assertEquals("I must not fear.\nFear is the mind-killer.", entries[0].quote)
        assertEquals("My favourite line.", entries[0].note)
        assertEquals("The spice must flow.", entries[1].quote)
        assertNull(entries[1].note)
        // Locations are the entries' positions in the file, 0 and 1, not the "Location 12" text.
        assertEquals(listOf(0..0, 1..1), entries.map { it.location })
        val book = ClippingsParser.toBooks(entries).single()
        assertEquals(2, book.annotations.size)
    }

    @Test
    fun markdownWithoutATitleIsNamedAfterItsFile() {
        // With no front matter the title is the file name without folder or extension, and an
        // italic line is not read as a note.
        val entries = HighlightParser.parseMarkdown("> Only a quote\n*not a note*\n", "notes/Some Book.md")
        assertEquals("Some Book", entries.single().title)
        assertNull(entries.single().note)
        // A null path gives the title "Highlights".
        assertEquals("Highlights", HighlightParser.parseMarkdown("> q", null).single().title)
    }

    @Test
    fun highlightsCsvIsRecognisedByItsHeader() {
        // The second row has an empty highlight, so parsing yields a single entry.
        val csv = "\uFEFFHighlight,Book Title,Book Author,Note,Location,Date\r\n" +
            "\"Say \"\"hi\"\", then go\",Dune,Frank Herbert,,42,2024-01-01\r\n" +
            ",Dune,,,,\r\n"
        assertTrue(HighlightParser.isHighlightsCsv(csv))
        val entry = HighlightParser.parseCsvHighlights(csv).single()
        assertEquals("Say \"hi\", then go", entry.quote)
        // A single location, 42, becomes the range 42..42.
        assertEquals(42..42, entry.location)
        // 1_704_067_200_000 ms is midnight UTC on 2024-01-01, the date-only value in the row.
        assertEquals(1_704_067_200_000L, entry.added)
        assertNull(entry.note)
        // A header without a Highlight column is not taken as a highlights CSV.
        assertFalse(HighlightParser.isHighlightsCsv("Title,Author\nDune,Herbert\n"))
    }
}
