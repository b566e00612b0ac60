package com.garrelia.core.delivery

import com.garrelia.core.client.ConnectionState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFormat
import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * The reader's delivery policy, and the decision of how a book is opened:
 * downloaded whole, read from the server a page at a time, read from the server
 * once it has been reached, or only once the connection to the server has been
 * made. A PDF smaller than the chosen size is downloaded first.
 */
class ReadingPolicy(
    /** A PDF on a server this large or larger is read from the server, a page at
     *  a time, rather than downloaded whole. 0 means every PDF is streamed. */
    streamedFromMB: Int = 30,

    prefetches: Boolean = true,

    /** How many pages before and after the current one are fetched while one is
     *  read. */
    prefetchPages: Int = 2,
) {
    enum class DeliveryMode {
        /** Read from the server, a page at a time. */
        stream,

        /** Read from the server once it has been reached; it is not reachable yet. */
        waitForServer,

        /** The connection to the server has to be made first. */
        connectFirst,

        /** Downloaded whole before it is read. */
        download,
    }

    val prefetchEnabled: Boolean = prefetches

    /**
     * A negative size counts as 0, so every PDF of known size is streamed.
     */
    val streamFromMB: Int = max(0, streamedFromMB)

    /**
     * Clamped to prefetchRange, so 0 becomes 1 and 25 becomes 10; the loop in prefetchIndices
     * always runs at least once.
     */
    val prefetchPages: Int = prefetchPages.coerceIn(prefetchRange.first, prefetchRange.last)

    /**
     * Goes through the constructor, so the values passed are clamped again.
     */
    fun copy(
        streamedFromMB: Int = streamFromMB,
        prefetches: Boolean = prefetchEnabled,
        prefetchPages: Int = this.prefetchPages,
    ): ReadingPolicy = ReadingPolicy(streamedFromMB, prefetches, prefetchPages)

    override fun equals(other: Any?): Boolean =
        other is ReadingPolicy && other.streamFromMB == streamFromMB &&
            other.prefetchEnabled == prefetchEnabled && other.prefetchPages == prefetchPages

    /**
     * Built from the same three values that equals compares, so equal policies hash alike; for
     * example, 30 MB, 2 pages and prefetch on give (30 * 31 + 2) * 2 + 1 = 1865.
     */
    override fun hashCode(): Int =
        (streamFromMB * 31 + prefetchPages) * 2 + if (prefetchEnabled) 1 else 0

    /**
     * A new instance on each read, with the megabytes turned into bytes: 30 becomes 31,457,280.
     */
    val deliveryPolicy: ReadingDeliveryPolicy
        get() = ReadingDeliveryPolicy(streamFromMB)

    /** How a book is delivered: downloaded unless it is a PDF at least the
     *  chosen size; otherwise read from the server a page at a time when it is
     *  connected, after it has been reached when it is still being connected
     *  to, or only once the connection has been made. */
    fun chooseDelivery(format: BookFormat?, size: Long?, online: Boolean, state: ConnectionState): DeliveryMode =
        if (!deliveryPolicy.isStreamable(format, size)) DeliveryMode.download
        else if (!online) DeliveryMode.connectFirst
        else if (state is ConnectionState.Connected) DeliveryMode.stream
        else if (state == ConnectionState.Connecting || state == ConnectionState.NotLoggedIn)
            /**
             * Streamability is checked first, so a book that is not streamable is downloaded even
             * offline. Only Connecting and NotLoggedIn wait; any other state that is not connected
             * needs a connection first.
             */
            DeliveryMode.waitForServer
        else DeliveryMode.connectFirst

    /** [chooseDelivery], taking the format's extension into account: an AZW4,
     *  or a book already cached, is always downloaded. */
    fun chooseDeliveryForFormat(
        extension: String,
        format: BookFormat?, size: Long?, cached: Boolean, online: Boolean, state: ConnectionState,
    ): DeliveryMode =
        if (extension.equals("AZW4", ignoreCase = true) || cached) DeliveryMode.download
        else chooseDelivery(format, size, online, state)

    /** The pages to fetch around [index], alternating after and before, up to
     *  [prefetchPages] on each side and within the book; none when prefetching
     *  is off. */
    fun prefetchIndices(index: Int, total: Int): List<Int> {
        // Even with prefetching on, a book with no pages gets no indices.
        if (!prefetchEnabled || total <= 0) return emptyList()

        val indices = mutableListOf<Int>()
        // The nearest pages come first, after before before: index 5 of 8 with 2 pages gives [6,
        // 4, 7, 3]. At index 0 of 3 it gives [1, 2].
        for (distance in 1..prefetchPages) {
            if (index + distance < total) indices.add(index + distance)
            if (index - distance >= 0) indices.add(index - distance)
        }

        return indices
    }

    /** The label for how many pages are fetched on each side. */
    fun describePrefetch(): String =
        Localizer.localize("%1$@ Before and After", prefetchPages)

    val describeStreaming: String
        get() =
            if (streamFromMB == 0)
                Localizer.localize(
                    "Every PDF on a server is read online, a page at a time. The pages near the one you read are fetched while you read, so turning to them is quick; more pages use more data. Pages read are kept on this device for next time: Storage lists them, to remove."
                )
            else Localizer.localize(
                "A PDF on a server of %1$@ MB or more is read online, a page at a time; a smaller one is downloaded first. The pages near the one you read are fetched while you read, so turning to them is quick; more pages use more data. Pages read are kept on this device for next time: Storage lists them, to remove.",
                streamFromMB,
            )

    companion object {
        /** The sizes offered, in megabytes; 0 is every PDF on a server. */
        val sizeOptions: List<Int> = listOf(0, 10, 30, 50, 100, 200, 500)

        /** The span the prefetch runs over, pages on each side of the current one. */
        val prefetchRange: IntRange = 1..10

        /** Polls [check] while the server is being connected to or not logged
         *  in, until the time runs out; true if it is connected then. */
        suspend fun awaitServerOrTimeout(
            check: () -> ConnectionState,
            timeoutSeconds: Double = 30.0,
            pollMillis: Long = 250,
        ): Boolean {
            // A timeout of 30.0 seconds gives a deadline 30,000 ms away. Fractions below 1 ms are
            // dropped.
            val deadline = System.currentTimeMillis() + (timeoutSeconds * 1000).toLong()
            while (System.currentTimeMillis() < deadline) {
                val state = check()
                // Any other state ends the wait early, whether it is connected or not.
                if (state != ConnectionState.Connecting && state != ConnectionState.NotLoggedIn) break
                delay(pollMillis)
            }
            // The state is read once more after the loop, so it alone decides the result, even
            // when the time has run out or the loop never ran.
            return check().isConnected
        }

        fun sizeLabel(mb: Int): String =
            if (mb == 0) Localizer.localize("Any Size")
            else Localizer.localize("%1$@ MB", mb)

        /** Title of the online PDF settings. */
        val onlineTitle: String get() = Localizer.localize("Online PDFs")

        /** Title of the size choice. */
        val readFromTitle: String get() = Localizer.localize("Read Online From")

        /** Title of the prefetch choice. */
        val fetchNearbyTitle: String get() = Localizer.localize("Fetch Nearby Pages")

        /** Shown when a streamed PDF is opened and the server cannot be reached. */
        val serverUnreachableMessage: String
            get() = Localizer.localize(
                "This PDF is read from the server a page at a time, and the server cannot be reached now. Connect to it, then open the book again."
            )

        /** The alert title when the book cannot be opened at all. */
        val openFailedTitle: String get() = Localizer.localize("Could not open the book")

        /** Describes what a streamed PDF does. */
        val readsOnlineSummary: String get() = Localizer.localize("reads from the server without downloading")
    }
}
