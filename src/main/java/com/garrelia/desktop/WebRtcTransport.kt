/*
 * Wraps one peer connection and its data channel behind ReadersRemote, turning the callback-based
 * SDP steps into suspend functions. The offering side calls fetchSession to get an offer sdp and
 * later applies the peer's answer with sendNotice. The answering side passes the offer to
 * fetchAccount and gets its answer back. Candidates cross in both directions through
 * callbacks.onEvent and reportEvent. Once the channel is open, verifyPayload sends bytes and
 * incoming messages reach callbacks.onPayload. disconnect tears everything down at most once.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.DirectTransfer
import com.garrelia.core.readers.ReadersRemote
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Desktop transport over a WebRTC data channel (dev.onvoid.webrtc).
 *
 * Local ICE candidates and channel state changes are reported to [callbacks];
 * remote candidates are added through [reportEvent].
 */
class WebRtcTransport(
    private val callbacks: ReadersRemote.Listener,
    stunServers: List<String> = DirectTransfer.stunServers,
    private val channelLabel: String = "book",
) : ReadersRemote {

    private val peerConnection: RTCPeerConnection
    /**
     * Written by attachChannel, either from fetchSession or from the onDataChannel callback, and
     * read by the send and state checks, so updates must be visible across threads.
     */
    @Volatile
    private var dataChannel: RTCDataChannel? = null
    /**
     * Lets disconnect run its teardown once, even if it is called again or from two threads.
     */
    private val closed = AtomicBoolean(false)

    init {
        val configuration = RTCConfiguration().apply {
            // With an empty list the configuration carries no ICE servers at all.
            if (stunServers.isNotEmpty()) {
                iceServers.add(RTCIceServer().apply { urls.addAll(stunServers) })
            }
        }
        peerConnection = factory.createPeerConnection(
            configuration,
            object : PeerConnectionObserver {
                // Each local candidate goes out through the listener; the peer's candidates come
                // back in through reportEvent.
                override fun onIceCandidate(candidate: RTCIceCandidate) {
                    callbacks.onEvent(candidate.sdp, candidate.sdpMLineIndex, candidate.sdpMid)
                }

                // On the answering side the channel arrives here instead of being created in
                // fetchSession.
                override fun onDataChannel(dataChannel: RTCDataChannel) {
                    attachChannel(dataChannel)
                }

                // Each of these three states triggers onCancel without a guard, so a DISCONNECTED
                // followed by FAILED or CLOSED calls it more than once; other states are ignored.
                override fun onIceConnectionChange(state: RTCIceConnectionState) {
                    if (state == RTCIceConnectionState.FAILED ||
                        state == RTCIceConnectionState.DISCONNECTED ||
                        state == RTCIceConnectionState.CLOSED
                    ) {
                        callbacks.onCancel()
                    }
                }
            },
        )
    }

    /**
     * A channel that is already OPEN will not report a change to OPEN, so onStart is called here;
     * otherwise ChannelObserver reports it later.
     */
    private fun attachChannel(channel: RTCDataChannel) {
        dataChannel = channel
        channel.registerObserver(ChannelObserver(channel, this))
        if (channel.state == RTCDataChannelState.OPEN) callbacks.onStart()
    }

    /**
     * Suspends until the create observer resumes, then installs the result as the local
     * description before returning its sdp text. A creation failure throws IllegalStateException,
     * and no local description is set.
     */
    private suspend fun runSdpCreation(
        create: (CreateSessionDescriptionObserver) -> Unit
    ): String {
        val description = suspendCoroutine { continuation ->
            create(SdpCreateObserver(continuation))
        }
        setDescription(description, local = true)
        return description.sdp
    }

    private suspend fun setDescription(description: RTCSessionDescription, local: Boolean) {
        // The set observer resumes with Unit on success, or throws IllegalStateException carrying
        // the library's error text.
        suspendCoroutine { continuation ->
            val observer = SdpSetObserver(continuation)
            if (local) {
                peerConnection.setLocalDescription(description, observer)
            } else {
                peerConnection.setRemoteDescription(description, observer)
            }
        }
    }

    override suspend fun fetchSession(): String {
        // Create the channel first, so the offer's sdp contains it.
        val channelInit = RTCDataChannelInit().apply { ordered = true }
        // The channel is ordered, so messages arrive in the order they were sent.
        val channel = peerConnection.createDataChannel(channelLabel, channelInit)
        attachChannel(channel)
        return runSdpCreation { peerConnection.createOffer(RTCOfferOptions(), it) }
    }

    override suspend fun fetchAccount(sdp: String): String {
        // The remote offer must be set before createAnswer can build an answer from it.
        setDescription(RTCSessionDescription(RTCSdpType.OFFER, sdp), local = false)
        return runSdpCreation { peerConnection.createAnswer(RTCAnswerOptions(), it) }
    }

    override suspend fun sendNotice(sdp: String) {
        // Only meaningful after fetchSession has set the local offer on this connection.
        setDescription(RTCSessionDescription(RTCSdpType.ANSWER, sdp), local = false)
    }

    override fun reportEvent(sdp: String, sdpMLineIndex: Int, sdpMid: String?) {
        runCatching {
            // A null mid becomes "0", and any failure is swallowed, so a rejected candidate is
            // dropped silently.
            peerConnection.addIceCandidate(RTCIceCandidate(sdpMid ?: "0", sdpMLineIndex, sdp))
        }
    }

    /**
     * Returns false when there is no channel, the channel is not OPEN, or send throws; true only
     * means send accepted the buffer.
     */
    override fun verifyPayload(payload: ByteArray, binary: Boolean): Boolean {
        val channel = dataChannel ?: return false
        if (channel.state != RTCDataChannelState.OPEN) return false
        return runCatching {
            channel.send(RTCDataChannelBuffer(ByteBuffer.wrap(payload), binary))
        }.isSuccess
    }

    /**
     * Reports the channel's bufferedAmount, or 0 when there is no channel or the read fails.
     */
    override val remoteVersion: Long get() = runCatching { dataChannel?.bufferedAmount ?: 0L }.getOrDefault(0L)

    override fun isConnected(): Boolean =
        runCatching { dataChannel?.state == RTCDataChannelState.OPEN }.getOrDefault(false)

    override fun disconnect() {
        if (!closed.compareAndSet(false, true)) return
        // Unregistering first keeps ChannelObserver from seeing the CLOSED change, so disconnect
        // itself never calls onStop. Each step is wrapped on its own so one failure does not skip
        // the rest.
        runCatching { dataChannel?.unregisterObserver() }
        runCatching { dataChannel?.close() }
        runCatching { peerConnection.close() }
        dataChannel = null
    }

    private class ChannelObserver(
        private val channel: RTCDataChannel,
        private val owner: WebRtcTransport,
    ) : RTCDataChannelObserver {

        override fun onMessage(buffer: RTCDataChannelBuffer) {
            // ByteBuffer.get(byte[]) copies the remaining bytes into the array before they are
            // handed to the listener.
            val bytes = ByteArray(buffer.data.remaining())
            buffer.data[bytes]
            owner.callbacks.onPayload(bytes, buffer.binary)
        }

        override fun onBufferedAmountChange(previousAmount: Long) = Unit

        override fun onStateChange() {
            // CONNECTING and CLOSING are ignored.
            when (channel.state) {
                RTCDataChannelState.OPEN -> owner.callbacks.onStart()
                RTCDataChannelState.CLOSED -> owner.callbacks.onStop()
                else -> Unit
            }
        }
    }

    private class SdpCreateObserver(
        private val continuation: kotlin.coroutines.Continuation<RTCSessionDescription>,
    ) : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) {
            continuation.resume(description)
        }

        override fun onFailure(error: String) {
            // The library's error text becomes the exception message at the suspended call.
            continuation.resumeWithException(IllegalStateException(error))
        }
    }

    private class SdpSetObserver(
        private val continuation: kotlin.coroutines.Continuation<Unit>,
    ) : SetSessionDescriptionObserver {
        override fun onSuccess() {
            continuation.resume(Unit)
        }

        override fun onFailure(error: String) {
            continuation.resumeWithException(IllegalStateException(error))
        }
    }

    /**
     * One factory is shared by every transport in the process and is built on first access.
     */
    companion object {
        // Created on first use.
        // Data channels only: a headless sound module, so a computer without sound devices can lend.
        val factory: PeerConnectionFactory by lazy { PeerConnectionFactory(HeadlessAudioDeviceModule()) }
    }
}
