/*
 * Tests OpdsParser on Atom catalogue bytes, and OpdsBrowser and BrowseEntry, which turn the parsed
 * feed into either a book list or a list of browse links. Relative hrefs are resolved against the
 * base address given to parse. Calibre-style XHTML content is split into rating, tags, series and
 * a plain summary. A feed with any book entry becomes Books, a feed of only navigation entries
 * becomes Links, and a truncated document keeps the entries read before the break.
 */
package com.garrelia.core.opds

import com.garrelia.core.model.BookFormat
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class OpdsParserTest {
    /**
     * Base address that the relative hrefs in each feed are resolved against.
     */
    private val base = "https://books.local/opds/new"

    /**
     * The XHTML content carries RATING, TAGS and SERIES lines ahead of the description, split by
     * line breaks.
     */
    private val feed = """
        <?xml version="1.0" encoding="UTF-8"?>
        <feed xmlns="http://www.w3.org/2005/Atom" xmlns:dc="http://purl.org/dc/terms/">
          <title>New books</title>
          <link rel="next" href="/opds/new?page=2" type="application/atom+xml;profile=opds-catalog"/>
          <entry>
            <title>The Long Shelf</title>
            <id>urn:uuid:5f1c</id>
            <author><name>Ann Keeper</name></author>
            <author><name>Bo Flyer</name></author>
            <dc:language>en</dc:language>
            <publisher><name>Harbour Press</name></publisher>
            <updated>2024-03-01T10:00:00+00:00</updated>
            <dc:issued>2019-05-04</dc:issued>
            <category term="Sea"/>
            <category term="Lights"/>
            <content type="xhtml"><div xmlns="http://www.w3.org/1999/xhtml">RATING: ★★★★<br/>TAGS: Sea, Lights<br/>SERIES: Coast Tales [3]<br/>A keeper and his lamp.</div></content>
            <link rel="http://opds-spec.org/acquisition" href="/opds/download/42/epub/" type="application/epub+zip" length="2048"/>
            <link rel="http://opds-spec.org/acquisition" href="/opds/download/42/pdf/" title="pdf"/>
            <link rel="http://opds-spec.org/image" href="/opds/cover_300_400/42"/>
          </entry>
          <entry>
            <title>By Author</title>
            <id>nav:authors</id>
            <link href="/opds/author" type="application/atom+xml;profile=opds-catalog"/>
          </entry>
        </feed>
    """.trimIndent().toByteArray()

    @Test
    fun `a feed page gives its books, their files and the next page`() {
        val parsed = OpdsParser().parse(feed, base)
        assertEquals("New books", parsed.title)
        // The root-relative "/opds/new?page=2" keeps only the base's scheme and host.
        assertEquals("https://books.local/opds/new?page=2", parsed.nextURL)

        val entry = parsed.entries[0]
        assertEquals(listOf("Ann Keeper", "Bo Flyer"), entry.authors)
        assertEquals(listOf("Sea", "Lights"), entry.categories)
        assertEquals("Harbour Press", entry.publisher)
        // Four star characters give a rating of 4.
        assertEquals(4, entry.rating)
        assertEquals("Coast Tales", entry.series)
        // The "[3]" after the series name becomes the index 3.0.
        assertEquals(3.0, entry.seriesIndex)
        // The rating, tags and series lines are not part of the description.
        assertEquals("A keeper and his lamp.", entry.summary)

        // With a book in the feed, its navigation entries are left out.
        val books = assertIs<FeedResult.Books>(OpdsBrowser.toBrowseResult(parsed, base)).books
        val book = books.single()
        assertEquals("urn:uuid:5f1c", book.id)
        // 42 is the number in this entry's download and cover paths.
        assertEquals(42, book.calibreId)
        assertEquals("https://books.local/opds/cover_300_400/42", book.coverURL)
        // The second link has no type attribute, yet still maps to PDF, after the EPUB link.
        assertEquals(listOf("EPUB" to BookFormat.epub, "PDF" to BookFormat.pdf), book.files.map { it.formatName to it.format })
        assertEquals("https://books.local/opds/download/42/epub/", book.files[0].url)
        // The size comes from the length attribute of the EPUB link.
        assertEquals(2048L, book.fileSizeBytes)
        // 1556928000000 ms is 2019-05-04T00:00Z, the dc:issued date, not the updated time.
        assertEquals(1556928000000L, book.publishedAt)
    }

    @Test
    fun `a feed of sections becomes browse rows without All Books`() {
        val sections = """
            <feed xmlns="http://www.w3.org/2005/Atom">
              <entry><title>All Books</title><link href="/opds/books/" type="application/atom+xml;profile=opds-catalog"/></entry>
              <entry><title>Authors</title><link rel="subsection" href="author"/></entry>
              <entry><title>Cover only</title><link rel="http://opds-spec.org/image" href="/c.jpg"/></entry>
            </feed>
        """.trimIndent().toByteArray()
        val parsed = OpdsParser().parse(sections, "https://books.local/opds/")
        // With no book entries the feed becomes Links, and the cover-only entry without a feed
        // link is left out.
        val links = assertIs<FeedResult.Links>(OpdsBrowser.toBrowseResult(parsed, "https://books.local/opds/")).links
        assertEquals(listOf("All Books", "Authors"), links.map { it.title })
        // fetchEntries drops "All Books", and "author" is resolved against the base ending in "/".
        assertEquals(
            listOf(BrowseEntry("Authors", "https://books.local/opds/author")),
            BrowseEntry.fetchEntries(parsed, "https://books.local/opds/"),
        )
        assertNull(parsed.nextURL)
    }

    @Test
    fun `a broken document keeps the entries read before the break`() {
        // The text is cut before the second entry's title, so the XML is unclosed.
        val cut = feed.decodeToString().substringBefore("<title>By Author").toByteArray()
        assertEquals(listOf("urn:uuid:5f1c"), OpdsParser().parse(cut, base).entries.map { it.id })
        // An HTML page, not a feed, raises the parse exception and gives no partial result.
        assertFailsWith<OpdsParser.OpdsParseException> { OpdsParser().parse("<html><body>Sign in".toByteArray(), base) }
    }
}
