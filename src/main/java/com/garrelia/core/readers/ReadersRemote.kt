/*
 * Declares a remote connection contract: status and version queries, outbound events, payload
 * checks, suspending fetches that may return null, disconnect and notices, plus a Listener whose
 * callbacks mirror inbound events and payloads.
 */
package com.garrelia.core.readers

/** Remote connection used by Readers. */
interface ReadersRemote {
    fun isConnected(): Boolean

    val remoteVersion: Long

    fun reportEvent(name: String, version: Int, data: String?)

    fun verifyPayload(payload: ByteArray, strict: Boolean): Boolean

    suspend fun fetchAccount(payload: String): String?

    suspend fun fetchSession(): String?

    fun disconnect()

    suspend fun sendNotice(text: String)

    /** Lifecycle and inbound-frame callbacks from the connection. */
    interface Listener {
        fun onStart()
        fun onEvent(name: String, version: Int, data: String?)
        fun onPayload(payload: ByteArray, strict: Boolean)
        fun onStop()
        fun onCancel()
    }
}
