/*
 * Checks how TopListFetcher turns a country code into ranked book lists plus a map of the sources
 * that gave nothing, with every page load routed through a suspend function the test supplies in
 * place of the network. savedPages writes canned HTML and RSS into a temporary directory and
 * serves them by URL, throwing an IOException for every other URL, so each source without a saved
 * page ends up in the failures map. The second test instead throws HTTP status errors for every
 * URL and records what was asked, to show which status counts as a refused key and that excluded
 * sources are never requested. The last test reads the country out of a trace text.
 */
package com.garrelia.core.home

import com.garrelia.core.client.CalibreClientException
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class TopListFetcherTest {

    /**
     * Created when the test object is built and removed by removeDir after the test, so each
     * test's saved pages live only in their own directory.
     */
    private val dir: File = Files.createTempDirectory("export").toFile()

    @AfterTest
    fun removeDir() {
        dir.deleteRecursively()
    }

    /** Serves the pages saved in [dir] by URL; any other URL fails like an unreachable host. */
    private fun savedPages(pages: Map<String, String>): suspend (String, String?) -> ByteArray {
        // Each page goes into its own file named by its index, so two URLs never share a file; the
        // result maps each URL to the file holding its text.
        val saved = pages.entries.mapIndexed { i, (url, text) -> url to File(dir, "page$i").apply { writeText(text) } }.toMap()
        // The second loader argument is ignored; an unknown URL throws, and that exception's
        // message is what later shows up as the source's Failed text.
        return { url, _ -> saved[url]?.readBytes() ?: throw IOException("no route to $url") }
    }

    /**
     * Three rows: the second has a link but no name text and yields no book, yet the expected
     * ranks are 1 and 3, so rows keep their place in the count.
     */
    private val goodreadsPage = """
        <html><body><table class="tableList">
        <tr itemscope itemtype="http://schema.org/Book">
          <td><a class="bookTitle" itemprop="url" href="/book/show/1-the-bee-sting"><span itemprop='name' role='heading' aria-level='4'>The Bee Sting</span></a>
          <img alt="The Bee Sting" class="bookCover" itemprop="image" src="https://images.example/books/1._SX50_.jpg"/>
          <a class="authorName" itemprop="author" href="/author/show/9"><span itemprop="name">Paul Murray</span></a></td>
        </tr>
        <tr itemscope itemtype="http://schema.org/Book">
          <td><a class="bookTitle" href="/book/show/2-no-title"><span aria-level='4'></span></a></td>
        </tr>
        <tr itemscope itemtype="http://schema.org/Book">
          <td><a class="bookTitle" itemprop="url" href="/book/show/3-tomorrow"><span itemprop='name' role='heading' aria-level='4'>Tomorrow, and Tomorrow &amp; Tomorrow</span></a>
          <a class="authorName" itemprop="author" href="/author/show/8"><span itemprop="name">Gabrielle Zevin</span></a></td>
        </tr>
        </table></body></html>
    """.trimIndent()

    /**
     * The first headline has the form "Title by Author review – …", which the expected result
     * splits into title and author; the second is marked sponsored; the third names no author.
     */
    private val guardianFeed = """
        <?xml version="1.0" encoding="UTF-8"?>
        <rss version="2.0"><channel><title>Book of the day</title>
        <item><title><![CDATA[Orbital by Samantha Harvey review – a day in the life of the space station]]></title><link>https://news.example/orbital</link></item>
        <item><title>[Sponsored] A reading lamp for every room</title><link>https://news.example/lamp</link></item>
        <item><title>Ten books to read this winter</title><link>https://news.example/ten</link></item>
        </channel></rss>
    """.trimIndent()

    @Test
    fun `a country's lists come from its saved page and feed, and the silent sources are named`() = runBlocking {
        val fetcher = TopListFetcher(
            savedPages(
                mapOf(
                    TopListParser.buildGoodreadsUrl("NZ") to goodreadsPage,
                    TopListParser.feedUrl(TopListSource.guardian)!! to guardianFeed,
                ),
            ),
        )
        // With no key and this country, only the two parsed lists plus appleBooks and openLibrary
        // appear at all, as the last assertion confirms.
        val bundle = fetcher.fetchTopLists("NZ", nytApiKey = null, excluded = emptySet(), extra = emptySet(), nytDocument = null)

        assertEquals(listOf("guardian-feed", "goodreads-nz-most-read"), bundle.lists.map { it.id })
        val (feed, mostRead) = bundle.lists
        assertEquals("https://www.theguardian.com/", feed.sourceURL)
        // The sponsored item is dropped but keeps its rank; a headline without an author is an article.
        assertEquals(
            listOf(
                TopBook(1, "Orbital", "Samantha Harvey", null, "https://news.example/orbital"),
                TopBook(3, "Ten books to read this winter", "", null, "https://news.example/ten", article = true),
            ),
            feed.books,
        )
        // The cover's size token goes from _SX50_ to _SY475_, the relative links are resolved
        // against the site's host, and the &amp; entity is decoded in the title.
        assertEquals(
            listOf(
                TopBook(1, "The Bee Sting", "Paul Murray", "https://images.example/books/1._SY475_.jpg", "https://www.goodreads.com/book/show/1-the-bee-sting"),
                TopBook(3, "Tomorrow, and Tomorrow & Tomorrow", "Gabrielle Zevin", null, "https://www.goodreads.com/book/show/3-tomorrow"),
            ),
            mostRead.books,
        )
        // Apple's feeds fail one by one and leave nothing; Open Library's failure is the source's own.
        assertEquals(LookupOutcome.NothingListed, bundle.failures[TopListSource.appleBooks])
        // The text is the IOException message from savedPages for the weekly trending URL, carried
        // into the outcome unchanged.
        assertEquals(
            LookupOutcome.Failed("no route to https://openlibrary.org/trending/weekly.json?limit=20"),
            bundle.failures[TopListSource.openLibrary],
        )
        // Sources that delivered a list are left out of the failures, so the two maps never name
        // the same source.
        assertEquals(setOf(TopListSource.appleBooks, TopListSource.openLibrary), bundle.failures.keys)
    }

    @Test
    fun `a refused key is told apart from other HTTP failures, and excluded sources are not asked`() = runBlocking {
        val asked = mutableListOf<String>()
        // Every request fails, and each URL is recorded before the throw so the last assertion can
        // search them.
        val fetcher = TopListFetcher { url, _ ->
            asked += url
            // Only URLs containing "nytimes" get 401; everything else gets 403, so only one source
            // can be told it has a refused key.
            throw CalibreClientException.HttpStatusError(if ("nytimes" in url) 401 else 403)
        }
        val bundle = fetcher.fetchTopLists(
            "CN", nytApiKey = "key", excluded = setOf(TopListSource.weread), extra = emptySet(), nytDocument = null,
        )

        assertEquals(emptyList(), bundle.lists)
        // A 401 from the keyed source becomes RefusedKey with its status, while a 403 elsewhere is
        // a plain failure whose text is "HTTP 403".
        assertEquals(
            mapOf(
                TopListSource.newYorkTimes to LookupOutcome.RefusedKey(401),
                TopListSource.douban to LookupOutcome.Failed("HTTP 403"),
                TopListSource.openLibrary to LookupOutcome.Failed("HTTP 403"),
            ),
            bundle.failures,
        )
        // The list of asked URLs is the failure message, so a stray request is visible when this
        // fails.
        assertTrue(asked.none { "weread" in it }, asked.toString())
    }

    @Test
    fun `the country is the first valid loc of the trace`() {
        // Lines are key=value; "XX" is passed over, "gb" is taken and upper-cased, and the later
        // "US" is never reached.
        assertEquals("GB", TopListFetcher.countryFromTrace("fl=1\nloc=XX\nloc=gb\nloc=US\n"))
        // A three-letter value is not accepted, and with no other loc line the result is null.
        assertNull(TopListFetcher.countryFromTrace("fl=1\nloc=USA\n"))
    }
}
