/*
 * Tests how a BookMetadata form, made from a BookRecord, takes values from a MetadataResult search
 * hit. The result depends on the chosen field set and on the fill-empty-only and overwrite-tags
 * switches. The tests also cover how the form is written back into a record and how
 * MetadataResult.merge overlays one hit on another. The record and the hit agree on some fields
 * and differ on others, so that each rule shows in the results.
 */
package com.garrelia.core.client

import com.garrelia.core.model.BookRecord
import kotlin.test.Test
import kotlin.test.assertEquals

class BookMetadataTest {
    /**
     * The record has a title, authors, tags and an ISBN, but no publisher, date or rating.
     */
    private val record = BookRecord(
        id = "urn:uuid:1",
        title = "Dune",
        authors = listOf("Frank Herbert"),
        tags = listOf("sf"),
        identifiers = mapOf("isbn" to "111"),
    )

    /**
     * The hit differs in title, authors, tag case and ISBN value, and adds a publisher, date,
     * rating, languages and a google identifier.
     */
    private val found = MetadataResult(
        id = "google:g1",
        title = "Dune Messiah",
        authors = listOf("F. Herbert"),
        sourceName = "Google Books",
        publisher = "Ace",
        publishedDate = "1965",
        tags = listOf("SF", "Classic"),
        languages = listOf("en"),
        rating = 4,
        identifiers = listOf(BookIdentifier("ISBN", "222"), BookIdentifier("google", "g1")),
    )

    @Test
    fun `filling only empty fields keeps what the book has`() {
        val form = BookMetadata.fromRecord(record)
        form.mergeFrom(found, BookField.entries.toSet(), fillEmptyOnly = true, overwriteTags = false)

        assertEquals("Dune", form.title)
        assertEquals("Frank Herbert", form.authors)
        assertEquals("Ace", form.publisher)
        // A year given alone becomes a full date on the first day of that year.
        assertEquals("1965-01-01", form.pubdate)
        assertEquals(4, form.rating)
        // Tags are a filled field, so they stay; the existing ISBN keeps its value, a new type joins.
        assertEquals("sf", form.tags)
        assertEquals(listOf(BookIdentifier("isbn", "111"), BookIdentifier("google", "g1")), form.getIdentifiers())

        // Writing back carries over the values the form took from the hit, such as the publisher
        // and languages.
        val saved = form.mergeIntoRecord(record)
        assertEquals("Ace", saved.publisher)
        assertEquals(-157766400000L, saved.publishedAt)
        assertEquals(listOf("en"), saved.languages)
    }

    @Test
    fun `overwriting replaces the chosen fields only`() {
        val form = BookMetadata.fromRecord(record)
        // Only the title, tags and identifiers are taken, and they overwrite what the record
        // holds.
        form.mergeFrom(found, setOf(BookField.title, BookField.tags, BookField.identifiers), fillEmptyOnly = false, overwriteTags = false)

        assertEquals("Dune Messiah", form.title)
        assertEquals("Frank Herbert", form.authors)
        // The publisher was not chosen, so it stays empty even though the hit has one.
        assertEquals("", form.publisher)
        // Appended tags are matched without regard to case.
        assertEquals("sf, Classic", form.tags)
        // Identifier types match regardless of case: the hit's value replaces the record's but
        // keeps the record's lower-case type.
        assertEquals(listOf(BookIdentifier("isbn", "222"), BookIdentifier("google", "g1")), form.getIdentifiers())

        // With overwriteTags the hit's tags replace the whole list and keep their own case.
        form.mergeFrom(found, setOf(BookField.tags), fillEmptyOnly = false, overwriteTags = true)
        assertEquals("SF, Classic", form.tags)
    }

    @Test
    fun `two search results overlay field by field`() {
        val other = MetadataResult(
            id = "openlibrary:OL1W",
            title = "",
            sourceName = "Open Library",
            description = "<p>Spice.</p>",
            publisher = "Chilton",
            identifiers = listOf(BookIdentifier("google", "other"), BookIdentifier("openlibrary", "OL1W")),
        )
        // Identifiers from both hits are kept; for a type both have, the other's value wins, and
        // this hit's order comes first.
        val merged = found.merge(other)
        // The id and source are the other's; this one's fields win where it has them.
        assertEquals("openlibrary:OL1W", merged.id)
        assertEquals("Open Library", merged.sourceName)
        assertEquals("Dune Messiah", merged.title)
        assertEquals("Ace", merged.publisher)
        // This hit has no description, so the other's is taken as is, markup included.
        assertEquals("<p>Spice.</p>", merged.description)
        assertEquals(
            listOf(BookIdentifier("ISBN", "222"), BookIdentifier("google", "other"), BookIdentifier("openlibrary", "OL1W")),
            merged.identifiers,
        )
    }
}
