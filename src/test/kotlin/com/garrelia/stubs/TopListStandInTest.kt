package com.garrelia.stubs

import com.garrelia.core.home.LookupOutcome
import com.garrelia.core.home.TopListFetcher
import com.garrelia.core.home.TopListSource
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals

/** The home screen's country trace and top lists through the program's TopListFetcher. */
class TopListStandInTest {
    companion object {
        @JvmStatic @BeforeAll fun point() = WebStandIns.point()
        @JvmStatic @AfterAll fun restore() = WebStandIns.restore()
    }

    private val fetcher = TopListFetcher()

    @Test
    fun `the traced country's lists come from each of its sources`() = runBlocking<Unit> {
        val country = fetcher.fetchCountry()
        assertEquals("US", country)
        // The country is passed on with no key; the other arguments are left empty or null.
        val bundle = fetcher.fetchTopLists(country!!, null, emptySet(), emptySet(), null)
        // No source failed, so failures is empty.
        assertEquals(emptyMap(), bundle.failures)
        // The list ids come in this order.
        assertEquals(
            listOf("literaryHub-feed", "nprBooks-feed", "apple-us-toppaidebooks", "apple-us-topfreeebooks",
                "goodreads-us-most-read", "openlibrary-trending"),
            bundle.lists.map { it.id },
        )
        val goodreads = bundle.lists.single { it.id == "goodreads-us-most-read" }.books.first()
        assertEquals("Pride and Prejudice" to "Jane Austen", goodreads.title to goodreads.author)
    }

    @Test
    fun `The New York Times refuses a key it does not know, the other sources still answer`() = runBlocking<Unit> {
        // The second argument is the key that The New York Times checks; here it is unknown.
        val bundle = fetcher.fetchTopLists("CA", "not-a-key", emptySet(), emptySet(), null)
        // failures holds only that source, with status 401.
        assertEquals(mapOf<TopListSource, LookupOutcome>(TopListSource.newYorkTimes to LookupOutcome.RefusedKey(401)), bundle.failures)
        // Lists are matched to a source by its display name.
        assertEquals(listOf("Hardcover Fiction", "Hardcover Non-Fiction"),
            bundle.lists.filter { it.source == TopListSource.globeAndMail.displayName }.map { it.title })
    }
}
