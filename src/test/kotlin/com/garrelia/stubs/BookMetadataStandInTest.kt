package com.garrelia.stubs

import com.garrelia.core.client.BookSearchClient
import com.garrelia.core.client.MetadataQuery
import com.garrelia.core.client.MetadataSearchOptions
import com.garrelia.core.client.MetadataSource
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Book metadata look-ups through the program's BookSearchClient, against the web stand-ins. */
class BookMetadataStandInTest {
    companion object {
        @JvmStatic @BeforeAll fun point() = WebStandIns.point()
        @JvmStatic @AfterAll fun restore() = WebStandIns.restore()
    }

    /**
     * One client and the default search options are shared by every test.
     */
    private val client = BookSearchClient()
    private val options = MetadataSearchOptions()

    @Test
    fun `an ISBN look-up on Google Books finds the book and its cover`() = runBlocking<Unit> {
        // The ISBN is given with hyphens; the identifier checked below is the bare 13 digits.
        val outcome = client.search(MetadataSource.googleBooks, MetadataQuery(isbn = "978-1-900001-01-4"), options)
        assertNull(outcome.failure)
        val hit = outcome.results.single()
        assertEquals("Pride and Prejudice", hit.title)
        assertEquals(listOf("Jane Austen"), hit.authors)
        assertTrue(hit.identifiers.any { it.type == "isbn" && it.value == "9781900001014" })
        // The catalogue's http thumbnail is asked for over https, without its curl edge.
        val cover = client.fetchCover(hit.coverURL!!)!!
        // The first four bytes must be the PNG signature, so real image bytes came back.
        assertContentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), cover.copyOf(4))
    }

    @Test
    fun `an Open Library hit without a description gets the work's`() = runBlocking<Unit> {
        val hit = client.search(MetadataSource.openLibrary, MetadataQuery(title = "Moby-Dick", author = "Melville"), options)
            .results.single()
        assertEquals("Moby-Dick: or, The Whale", hit.title)
        // The search result itself carries no description; enrichEntry fills it from the work.
        assertNull(hit.description)
        val enriched = client.enrichEntry(hit)
        assertEquals("<p>Ishmael ships aboard the Pequod, whose captain hunts the white whale that took his leg.</p>", enriched.description)
    }

    @Test
    fun `a Douban ISBN address is followed to the book's page and read`() = runBlocking<Unit> {
        // Only the ISBN is given; the title, author and publisher must come from the page it leads
        // to.
        val hit = client.search(MetadataSource.douban, MetadataQuery(isbn = "9787020001064"), options).results.single()
        assertEquals("呐喊", hit.title)
        assertEquals(listOf("鲁迅"), hit.authors)
        assertEquals("人民文学出版社", hit.publisher)
        // The result also carries the Douban book id, as an identifier of type "douban".
        assertTrue(hit.identifiers.any { it.type == "douban" && it.value == "3000106" })
    }
}
