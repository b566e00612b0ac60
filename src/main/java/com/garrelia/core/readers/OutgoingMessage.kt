/*
 * Holds a message being sent, with its target, its content and its send state; isSent and
 * failureReason are both read from that state, and only a Sent state carries the resulting
 * ReadersMessage.
 */
package com.garrelia.core.readers

// —— Outgoing messages ——

/** A message being sent: where it goes, what it holds and how far sending has got. */
data class OutgoingMessage(
    val id: Long,
    val chat: MessageTarget,
    val preview: MessageContent,
    val state: SendState,
) {
    val isSent: Boolean get() = state is SendState.Sent

    /**
     * Null while the state is Sending or Sent.
     */
    val failureReason: String? get() = (state as? SendState.Failed)?.why

    sealed interface MessageContent {
        data class Words(val text: String) : MessageContent
        data class File(val name: String, val size: Long) : MessageContent
        data class Voice(val seconds: Double) : MessageContent

        /**
         * Photo keeps a java.io.File, while File content keeps only a name and a size.
         */
        data class Photo(val file: java.io.File) : MessageContent

        data class Book(val title: String, val authors: List<String>, val withFile: Boolean) : MessageContent
    }

    sealed interface SendState {
        data class Sending(val share: Double? = null) : SendState
        data class Failed(val why: String) : SendState
        data class Sent(val message: ReadersMessage) : SendState
    }
}
