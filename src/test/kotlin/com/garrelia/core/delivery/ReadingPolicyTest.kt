/*
 * Tests ReadingPolicy's choice of how to deliver a book: stream it from the server, download it,
 * connect first, or wait for the server. The choice depends on format, size and connection state.
 * The tests also cover the list of pages to prefetch around the current one and the poll loop that
 * waits for the connection to settle.
 */
package com.garrelia.core.delivery

import com.garrelia.core.client.ConnectionState
import com.garrelia.core.delivery.ReadingPolicy.DeliveryMode
import com.garrelia.core.model.BookFormat
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ReadingPolicyTest {
    /**
     * Bytes in a megabyte, used to express the sizes given to the policy.
     */
    private val mb = 1024L * 1024

    @Test
    fun `a large PDF is read from the server when it can be reached`() {
        val policy = ReadingPolicy(streamedFromMB = 30)
        val connected = ConnectionState.Connected(3)
        // Exactly 30 MB reaches the threshold and streams, while one byte less is downloaded; an
        // EPUB is downloaded at any size.
        assertEquals(DeliveryMode.stream, policy.chooseDelivery(BookFormat.pdf, 30 * mb, true, connected))
        assertEquals(DeliveryMode.download, policy.chooseDelivery(BookFormat.pdf, 30 * mb - 1, true, connected))
        assertEquals(DeliveryMode.download, policy.chooseDelivery(BookFormat.epub, 90 * mb, true, connected))
        // A PDF of unknown size is never streamed.
        assertEquals(DeliveryMode.download, policy.chooseDelivery(BookFormat.pdf, null, true, connected))
        // With the third argument false, the answer is connectFirst even while connected.
        assertEquals(DeliveryMode.connectFirst, policy.chooseDelivery(BookFormat.pdf, 40 * mb, false, connected))
        // While the server is still connecting the answer is to wait, and when offline it is to
        // connect first.
        assertEquals(DeliveryMode.waitForServer, policy.chooseDelivery(BookFormat.pdf, 40 * mb, true, ConnectionState.Connecting))
        assertEquals(DeliveryMode.connectFirst, policy.chooseDelivery(BookFormat.pdf, 40 * mb, true, ConnectionState.Offline))
        // AZW4 and cached books are always downloaded.
        assertEquals(DeliveryMode.download, policy.chooseDeliveryForFormat("azw4", BookFormat.pdf, 40 * mb, false, true, connected))
        assertEquals(DeliveryMode.download, policy.chooseDeliveryForFormat("pdf", BookFormat.pdf, 40 * mb, true, true, connected))
        // Zero streams every PDF of known size; a negative size counts as zero.
        assertTrue(ReadingPolicy(streamedFromMB = -5).deliveryPolicy.isStreamable(BookFormat.pdf, 0))
    }

    @Test
    fun `nearby pages are fetched nearest first, within the book`() {
        // From page 5 of 8 with 2 pages each way, pages after and before alternate at growing
        // distance: 6, 4, 7, 3.
        assertEquals(listOf(6, 4, 7, 3), ReadingPolicy(prefetchPages = 2).prefetchIndices(5, 8))
        // At page 0 nothing lies before, and index 3 is past the last of 3 pages.
        assertEquals(listOf(1, 2), ReadingPolicy(prefetchPages = 2).prefetchIndices(0, 3))
        // A count of 0 still fetches the next page.
        assertEquals(listOf(1), ReadingPolicy(prefetchPages = 0).prefetchIndices(0, 3))
        // Counts above 10 are capped at 10, so the two policies below compare equal.
        assertEquals(10, ReadingPolicy(prefetchPages = 25).prefetchPages)
        assertEquals(emptyList(), ReadingPolicy(prefetches = false).prefetchIndices(5, 8))
        assertEquals(ReadingPolicy(prefetchPages = 25), ReadingPolicy(prefetchPages = 10))
    }

    @Test
    fun `waiting for the server ends as soon as it leaves connecting`() = runBlocking {
        var polls = 0
        // Returns true as soon as a poll gives something other than Connecting, which here is the
        // third poll.
        val connected = ReadingPolicy.awaitServerOrTimeout(
            check = { if (++polls < 3) ConnectionState.Connecting else ConnectionState.Connected(1) },
            timeoutSeconds = 5.0, pollMillis = 1,
        )
        assertTrue(connected)
        // A state that is neither Connecting nor Connected gives false.
        assertFalse(ReadingPolicy.awaitServerOrTimeout({ ConnectionState.NotLoggedIn }, timeoutSeconds = 0.02, pollMillis = 1))
    }
}
