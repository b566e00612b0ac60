package com.garrelia.core.readers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A live link to one other reader of a shared document, carrying strokes while they are drawn.
 *
 * Finding the other side goes through [signaling], making the direct link through a
 * [ReadersRemote] from [peerFactory], as in [DirectTransfer]. The side that [initiates] sends the
 * offer; the other answers. Once the link is open, [send] passes JSON messages to the other side
 * and those it sends arrive through the [onMessage] handler.
 */
class LiveStrokePeer(
    private val peerId: Int,
    private val initiates: Boolean,
    private val signaling: ReadersService,
    private val peerFactory: (ReadersRemote.Listener) -> ReadersRemote,
    private val scope: CoroutineScope,
) {
    private var messageHandler: (JsonObject) -> Unit = {}
    private var changeHandler: () -> Unit = {}
    private var host: ReadersRemote? = null
    private var job: Job? = null
    private var lastSignalIndex = 0
    private var open = false

    /** Pause between signalling polls, in milliseconds. */
    var retryDelay: Long = 800L

    fun onMessage(handler: (JsonObject) -> Unit) {
        messageHandler = handler
    }

    fun onStateChanged(handler: () -> Unit) {
        changeHandler = handler
    }

    /** Whether the direct link is open, so [send] reaches the other side. */
    fun isReady(): Boolean = open && host?.isConnected() == true

    /** Starts signalling; the initiating side sends its offer first. Calling it again does nothing. */
    fun start() {
        if (job != null) return
        job = scope.launch {
            if (initiates) sendOffer()
            while (isActive) {
                poll()
                delay(retryDelay)
            }
        }
    }

    /** Ends signalling and drops the link. */
    fun stop() {
        job?.cancel()
        job = null
        close()
    }

    /** Sends [message] over the open link; nothing is sent while it is not open. */
    fun send(message: JsonObject) {
        if (!isReady()) return
        host?.verifyPayload(message.toString().toByteArray(Charsets.UTF_8), false)
    }

    private suspend fun sendOffer() {
        val h = createHost()
        val offer = runCatching { h.fetchSession() }.getOrNull() ?: return
        runCatching { signaling.sendSignal("offer", DirectTransfer.jsonOf("peer" to peerId, "sdp" to offer)) }
    }

    private suspend fun poll() {
        // A failed fetch ends this poll; the next one asks again from the same index.
        val reply = runCatching { signaling.fetchSignals(lastSignalIndex) }.getOrNull() ?: return
        for (signal in reply.signals) {
            lastSignalIndex = maxOf(lastSignalIndex, signal.id)
            handleSignal(signal)
        }
    }

    private suspend fun handleSignal(signal: ReadersSignal) {
        val data = DirectTransfer.parseJson(signal.data)
        when (signal.kind) {
            // The other side offers a link: a fresh link answers it.
            "offer" -> {
                val sdp = (data["sdp"] as? JsonPrimitive)?.contentOrNull ?: return
                val h = createHost()
                val answer = runCatching { h.fetchAccount(sdp) }.getOrNull() ?: return
                runCatching { signaling.sendSignal("answer", DirectTransfer.jsonOf("peer" to peerId, "sdp" to answer)) }
            }
            "answer" -> {
                val sdp = (data["sdp"] as? JsonPrimitive)?.contentOrNull ?: return
                runCatching { host?.sendNotice(sdp) }
            }
            "candidate" -> {
                val candidate = (data["candidate"] as? JsonPrimitive)?.contentOrNull ?: return
                host?.reportEvent(
                    candidate,
                    (data["index"] as? JsonPrimitive)?.intOrNull ?: 0,
                    (data["mid"] as? JsonPrimitive)?.contentOrNull,
                )
            }
        }
    }

    private val listener = object : ReadersRemote.Listener {
        override fun onStart() {
            open = true
            changeHandler()
        }

        override fun onEvent(name: String, version: Int, data: String?) {
            scope.launch {
                runCatching {
                    signaling.sendSignal(
                        "candidate",
                        DirectTransfer.jsonOf("peer" to peerId, "candidate" to name, "index" to version, "mid" to data),
                    )
                }
            }
        }

        override fun onPayload(payload: ByteArray, strict: Boolean) {
            // Only text messages carry strokes; anything that is not a JSON object is ignored.
            if (strict) return
            val message = DirectTransfer.parseJson(String(payload, Charsets.UTF_8))
            if (message.isNotEmpty()) messageHandler(message)
        }

        override fun onStop() {
            open = false
            changeHandler()
        }

        override fun onCancel() {
            open = false
            changeHandler()
        }
    }

    private fun createHost(): ReadersRemote {
        close()
        return peerFactory(listener).also { host = it }
    }

    private fun close() {
        val wasOpen = open
        open = false
        host?.disconnect()
        host = null
        if (wasOpen) changeHandler()
    }
}
