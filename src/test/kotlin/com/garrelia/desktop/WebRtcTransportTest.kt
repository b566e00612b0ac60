package com.garrelia.desktop

import com.garrelia.core.readers.ReadersRemote
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * A lent book goes from one reader's computer to the other's over [WebRtcTransport]'s data channel.
 * Here both ends run on this computer, which has no sound device (as a server or CI runner has not):
 * the transport's factory must still be made, and the bytes must arrive whole.
 */
class WebRtcTransportTest {

    private class Events : ReadersRemote.Listener {
        val started = CountDownLatch(1)
        val payloads = LinkedBlockingQueue<ByteArray>()
        var peer: ReadersRemote? = null
        override fun onStart() = started.countDown()
        // The signalling the readers' service carries between the two ends.
        override fun onEvent(name: String, version: Int, data: String?) { peer?.reportEvent(name, version, data) }
        override fun onPayload(payload: ByteArray, strict: Boolean) { payloads.add(payload) }
        override fun onStop() = Unit
        override fun onCancel() = Unit
    }

    @Test
    fun `a book's bytes cross the data channel between two transports without sound devices`() = runBlocking {
        val lenderEvents = Events()
        val borrowerEvents = Events()
        val lender = WebRtcTransport(lenderEvents, stunServers = emptyList())
        val borrower = WebRtcTransport(borrowerEvents, stunServers = emptyList())
        lenderEvents.peer = borrower
        borrowerEvents.peer = lender
        try {
            val offer = lender.fetchSession()
            lender.sendNotice(borrower.fetchAccount(offer))
            assertTrue(lenderEvents.started.await(20, TimeUnit.SECONDS), "the channel did not open")
            assertTrue(borrowerEvents.started.await(20, TimeUnit.SECONDS), "the channel did not open at the far end")

            val book = ByteArray(48 * 1024) { (it * 31 % 251).toByte() }
            assertTrue(lender.verifyPayload(book, true))
            val received = assertNotNull(borrowerEvents.payloads.poll(20, TimeUnit.SECONDS))
            assertContentEquals(book, received)
        } finally {
            lender.disconnect()
            borrower.disconnect()
        }
    }
}
