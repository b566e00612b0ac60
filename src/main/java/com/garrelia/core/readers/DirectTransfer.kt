package com.garrelia.core.readers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Moves a loaned book straight between two devices over a direct peer-to-peer
 * link; the signalling service is only used to find the other side.
 *
 * This class is the transfer logic only. Making the direct link is delegated
 * to a [ReadersRemote], and reaching the signalling service to a
 * [ReadersService]. The same class serves the side holding the book, which
 * sends the offer and then the file, and the side receiving it, which answers
 * and saves the file.
 */
public class DirectTransfer(
    private val signaling: ReadersService,
    private val peerFactory: (ReadersRemote.Listener) -> ReadersRemote,
    private val scope: CoroutineScope,
    private val book: Pair<File, String>?,
    private val saveDir: File?,
    public var onChanged: () -> Unit = {},
) {

    /** Where the link stands. */
    public sealed interface ConnectionState {
        public data object Waiting : ConnectionState
        public data object Connecting : ConnectionState

        /** [share] is a 0..1 fraction, only while actually moving. */
        public data class Moving(public val share: Double) : ConnectionState

        /** The book arrived; on the receiving side [savedFile] is set. */
        public data object Done : ConnectionState
        public data class Failed(public val why: String) : ConnectionState
    }

    /** Whether this device holds the book and starts the link. */
    public val hasBook: Boolean get() = book != null

    public var state: ConnectionState = ConnectionState.Waiting
        private set(value) { field = value; onChanged() }

    /** Where an incoming book was saved, once the transfer is done. */
    public var savedFile: File? = null
        private set

    private var sessionId = UUID.randomUUID().toString()
    private var job: Job? = null
    private var host: ReadersRemote? = null
    private var lastSignalIndex = 0
    private var lastReadyTime = 0L
    private var offerSentAt: Long? = null

    // the incoming book being written
    private var outputStream: OutputStream? = null
    private var receivedFile: File? = null
    private var expected: Triple<String, Long, String>? = null
    private var digest = MessageDigest.getInstance("SHA-256")
    private var bytesWritten = 0L

    /** Pause between signalling polls, in milliseconds. */
    public var retryDelay: Long = 800L

    /** How long to wait for the link after an offer or answer before giving it up. */
    private var timeoutMillis = 40_000L

    /** Start working toward a direct link (idempotent). */
    public fun startConnecting() {
        // Done is final, so calling this after a finished transfer does nothing; a Failed state is
        // reset so signalling can begin again.
        if (job != null || state == ConnectionState.Done) return
        if (state is ConnectionState.Failed) state = ConnectionState.Waiting
        job = scope.launch {
            while (isActive && state != ConnectionState.Done) {
                pollReady()
                delay(retryDelay)
            }
        }
    }

    /** Pause the signalling loop. A moving link is left to finish. */
    public fun stop() {
        job?.cancel()
        job = null
        if (state == ConnectionState.Waiting || state == ConnectionState.Connecting) {
            closePeer()
        }
    }

    /** Drop any link and start signalling again from the beginning. */
    public fun restart() {
        closePeer()
        sessionId = UUID.randomUUID().toString()
        state = ConnectionState.Waiting
        startConnecting()
    }

    private suspend fun pollReady() {
        // Announce readiness much less often when holding the book.
        val every = if (hasBook) 60_000L else 6_000L
        // lastReadyTime starts at 0, so the first poll in Waiting always announces; after that the
        // holding side repeats every 60 s and the receiving side every 6 s.
        if (state == ConnectionState.Waiting && System.currentTimeMillis() - lastReadyTime > every) {
            lastReadyTime = System.currentTimeMillis()
            runCatching { signaling.sendSignal("ready", jsonOf("session" to sessionId)) }
        }
        offerSentAt?.let {
            if (state == ConnectionState.Connecting &&
                System.currentTimeMillis() - it > timeoutMillis
            ) {
                fail("Could not connect directly. Both need the loan open; some networks (strict firewalls, some mobile carriers) block direct connections \u2014 try again on Wi-Fi.")
                return
            }
        }
        // A failed fetch ends this poll quietly, and the next poll asks again from the same index.
        val resp = runCatching { signaling.fetchSignals(lastSignalIndex) }.getOrNull() ?: return
        // These loan statuses end the transfer; the link is dropped and the loop cancelled instead
        // of waiting for a timeout.
        if (resp.status in setOf("cancelled", "declined", "expired", "ended", "returned")) {
            closePeer()
            state = ConnectionState.Failed("The loan was called off.")
            job?.cancel()
            return
        }
        for (sig in resp.signals) {
            // maxOf keeps the index from moving backward if signals arrive out of order.
            lastSignalIndex = maxOf(lastSignalIndex, sig.id)
            handleSignal(sig)
        }
    }

    private suspend fun handleSignal(sig: ReadersSignal) {
        val d = parseJson(sig.data)
        val sid = (d["session"] as? JsonPrimitive)?.contentOrNull
        when (sig.kind) {
            // The other side is ready → the side holding the book sends an offer.
            "ready" -> {
                if (hasBook && !sid.isNullOrEmpty()) {
                    // A repeated ready for the session already being offered is ignored, so one
                    // offer is not replaced by another.
                    if (sid == sessionId && state != ConnectionState.Waiting) return
                    // A transfer in progress is never interrupted by a new ready.
                    if (state is ConnectionState.Moving) return
                    // The holder takes the receiver's session id, so the offer, answer and
                    // candidates all match on the receiving side.
                    sessionId = sid
                    sendOffer()
                }
            }

            // The offer → make my half of the link.
            "offer" -> {
                val offerSdp = (d["sdp"] as? JsonPrimitive)?.contentOrNull ?: return
                // Only the receiving side answers, and only offers carrying its own session id.
                if (!hasBook && sid == sessionId) {
                    sendAnswer(offerSdp)
                }
            }

            // The answer → finish the offering side's half of the link.
            "answer" -> {
                val answerSdp = (d["sdp"] as? JsonPrimitive)?.contentOrNull ?: return
                if (hasBook && sid == sessionId) {
                    runCatching { host?.sendNotice(answerSdp) }
                }
            }

            // A connection candidate from the other side.
            "candidate" -> {
                // Candidates from another session are dropped, and so are those that arrive before
                // a peer exists.
                if (sid != sessionId) return
                val cand = (d["candidate"] as? JsonPrimitive)?.contentOrNull ?: return
                val r = host ?: return
                r.reportEvent(
                    cand,
                    (d["index"] as? JsonPrimitive)?.intOrNull ?: 0,
                    (d["mid"] as? JsonPrimitive)?.contentOrNull,
                )
            }

            // The other side gave up → start again.
            "bye" -> {
                // After Done a late bye is ignored; before it, the link is dropped and the ready
                // announcements resume.
                if (state != ConnectionState.Done && sid == sessionId) {
                    closePeer()
                    state = ConnectionState.Waiting
                }
            }
        }
    }

    /** The callback the peer uses to report the link's events. */
    private val listener = object : ReadersRemote.Listener {
        override fun onStart() {
            if (hasBook) scope.launch(Dispatchers.IO) { sendBook() }
        }

        override fun onEvent(c: String, index: Int, mid: String?) {
            // The session id is read before launching, so a restart in between cannot relabel this
            // candidate.
            val sid = sessionId
            scope.launch {
                runCatching {
                    signaling.sendSignal(
                        "candidate",
                        jsonOf("session" to sid, "candidate" to c, "index" to index, "mid" to mid),
                    )
                }
            }
        }

        override fun onPayload(data: ByteArray, binary: Boolean): Unit = onMessage(data, binary)
        // Losing the link only counts as a failure mid-transfer; earlier losses are handled by the
        // timeout or by onCancel.
        override fun onStop() { if (state is ConnectionState.Moving) fail("The connection was lost. Try again.") }
        override fun onCancel() {
            if (state is ConnectionState.Moving || state == ConnectionState.Connecting) {
                // Going back to Waiting lets the loop announce ready again and rebuild the link.
                closePeer(); offerSentAt = null; state = ConnectionState.Waiting
            }
        }
    }

    private fun createHost(): ReadersRemote {
        // Any earlier peer is closed first, so at most one exists, and the timeout in pollReady
        // starts here for both offer and answer.
        closePeer()
        offerSentAt = System.currentTimeMillis()
        state = ConnectionState.Connecting
        val h = peerFactory(listener)
        host = h
        return h
    }

    private suspend fun sendOffer() {
        val h = createHost()
        try {
            val offer = h.fetchSession()
            signaling.sendSignal("offer", jsonOf("session" to sessionId, "sdp" to offer))
        } catch (e: Exception) {
            fail(e.message ?: "The direct connection could not be made.")
        }
    }

    private suspend fun sendAnswer(offer: String) {
        val h = createHost()
        try {
            val answer = h.fetchAccount(offer)
            signaling.sendSignal("answer", jsonOf("session" to sessionId, "sdp" to answer))
        } catch (e: Exception) {
            fail(e.message ?: "The direct connection could not be made.")
        }
    }

    private suspend fun sendBook() {
        val (file, name) = book ?: return
        val h = host ?: return
        val size = file.length()
        val sha = withContext(Dispatchers.IO) { hashFile(file) }
        val header = jsonOf("name" to name, "size" to size, "sha256" to sha)
        // The header goes first as a text message; the receiver starts a new file when it sees
        // name, size and sha256 together.
        if (!h.verifyPayload(header.toByteArray(Charsets.UTF_8), false)) {
            fail("The book could not be sent.")
            return
        }
        var sent = 0L
        state = ConnectionState.Moving(0.0)
        RandomAccessFile(file, "r").use { raf ->
            val buf = ByteArray(16_384)
            var n = raf.read(buf)
            while (n > 0) {
                // Let the outgoing buffer drain before queueing more.
                while (h.remoteVersion > 1_048_576L && h.isConnected()) delay(15)
                if (!h.isConnected() || !h.verifyPayload(buf.copyOf(n), true)) {
                    fail("The connection was lost while sending. Try again.")
                    return
                }
                sent += n
                // Example: a 1,000,000-byte book sent in 16,384-byte chunks reports 0.016 after
                // the first chunk. An empty file never enters the loop.
                setProgress(if (size > 0) sent.toDouble() / size else 1.0)
                n = raf.read(buf)
            }
        }
        // The end marker's result is not checked; completion is decided by the receiver's ok or
        // error reply.
        h.verifyPayload(jsonOf("end" to true).toByteArray(Charsets.UTF_8), false)
    }

    private fun onMessage(data: ByteArray, binary: Boolean) {
        // The holding side only expects text replies carrying ok or error; anything else is
        // ignored.
        if (hasBook) {
            val d = parseJson(String(data, Charsets.UTF_8))
            if ((d["ok"] as? JsonPrimitive)?.booleanOrNull == true) {
                state = ConnectionState.Done; closePeer(); job?.cancel()
            } else {
                (d["error"] as? JsonPrimitive)?.contentOrNull?.let { fail(it) }
            }
            return
        }
        val dir = saveDir ?: return
        if (!binary) {
            val d = parseJson(String(data, Charsets.UTF_8))
            val name = (d["name"] as? JsonPrimitive)?.contentOrNull
            val size = (d["size"] as? JsonPrimitive)?.longOrNull
            val sha = (d["sha256"] as? JsonPrimitive)?.contentOrNull
            if (name != null && size != null && sha != null) {
                // Only the text after the last '/' is kept, and a name that ends in '/' is saved
                // as "book".
                val clean = name.substringAfterLast('/').replace('/', '_').ifEmpty { "book" }
                dir.mkdirs()
                val f = File(dir, clean)
                // A file with the same name in saveDir is overwritten.
                outputStream = FileOutputStream(f)
                receivedFile = f
                expected = Triple(clean, size, sha)
                digest = MessageDigest.getInstance("SHA-256")
                bytesWritten = 0
                state = ConnectionState.Moving(0.0)
            } else if ((d["end"] as? JsonPrimitive)?.booleanOrNull == true) {
                finishReceive()
            }
        } else {
            // Binary chunks that arrive before a header are dropped.
            val out = outputStream ?: return
            val exp = expected ?: return
            out.write(data)
            digest.update(data)
            bytesWritten += data.size
            // The fraction is capped at 1.0 if more bytes arrive than the header announced.
            setProgress(if (exp.second > 0) minOf(1.0, bytesWritten / exp.second.toDouble()) else 1.0)
        }
    }

    private fun finishReceive() {
        runCatching { outputStream?.close() }
        outputStream = null
        // Lowercase two-digit hex, the same format hashFile produces on the sending side, so the
        // strings can be compared directly.
        val got = digest.digest().joinToString("") { "%02x".format(it) }
        val exp = expected
        val f = receivedFile
        // Both the byte count and the hash must match; otherwise the partial file is deleted and
        // the sender is told with an error message.
        if (exp != null && f != null && bytesWritten == exp.second && got == exp.third) {
            host?.verifyPayload(jsonOf("ok" to true).toByteArray(Charsets.UTF_8), false)
            savedFile = f
            state = ConnectionState.Done
            job?.cancel()
            // Give the confirmation time to reach the other side before closing.
            scope.launch { delay(2_000); closePeer() }
        } else {
            host?.verifyPayload(jsonOf("error" to "The book did not arrive whole. Try again.").toByteArray(Charsets.UTF_8), false)
            f?.delete()
            fail("The book did not arrive whole. Try again.")
        }
    }

    private fun setProgress(share: Double) {
        val current = (state as? ConnectionState.Moving)?.share
        // State changes only when the whole percent changes, which limits onChanged calls; 0.123
        // and then 0.129 both count as 12 and give one update.
        if (current != null && (current * 100).toInt() == (share * 100).toInt()) return
        state = ConnectionState.Moving(share)
    }

    private fun hashFile(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { ins ->
            val buf = ByteArray(1 shl 20)
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun closePeer() {
        host?.disconnect()
        host = null
        offerSentAt = null
        runCatching { outputStream?.close() }
        outputStream = null
    }

    private fun fail(why: String) {
        closePeer()
        state = ConnectionState.Failed(why)
        // Clearing job lets startConnecting run again after a failure.
        job?.cancel()
        job = null
    }

    public companion object {
        /** STUN servers for finding a direct route between the devices. */
        public val stunServers: List<String> = listOf(
            "stun:stun.l.google.com:19302",
            "stun:stun1.l.google.com:19302",
        )

        /** A flat JSON object from [pairs]; values other than null, strings, numbers and booleans are left out. */
        public fun jsonOf(vararg pairs: Pair<String, Any?>): String = buildJsonObject {
            for ((key, value) in pairs) {
                when (value) {
                    // Null values are written as JSON null, while other unsupported types are
                    // silently left out.
                    null -> put(key, JsonNull)
                    is String -> put(key, value)
                    is Number -> put(key, JsonPrimitive(value))
                    is Boolean -> put(key, value)
                }
            }
        }.toString()

        /** [text] as a JSON object, or an empty object when it is not one. */
        public fun parseJson(text: String): JsonObject =
            runCatching { Json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    }

}
