package com.garrelia.desktop

import com.garrelia.core.readers.IconCache
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReadersSession(
    private val settings: SecretStore,
    private val sealKey: String,
    private val cookieStore: DeviceBindingState,
    private val deviceId: String,
    private val client: ReadersClient,
    private val offlineStore: IconCache
) {
    companion object

    private var onCancel: (() -> Unit)? = null

    suspend fun getMessages(target: MessageTarget): List<ReadersMessage> =
        runOnIo { messageStore().loadMessages(target) }

    suspend fun saveMessages(messages: List<ReadersMessage>, target: MessageTarget) {
        runOnIo { messageStore().saveMessages(messages, target) }
    }

    private suspend fun fetchMessages(target: MessageTarget, limit: Int): List<ReadersMessage>? =
        runCatching { client.getMessagesBefore(target, limit) }.getOrNull()

    suspend fun refreshMessages(target: MessageTarget, limit: Int = 25) {
        runOnIo {
            messageStore().syncMessages(target, limit) { readersClient().getMessagesAfter(target, it) }
        }
    }

    suspend fun fetchCachedMessages(target: MessageTarget, limit: Int): List<ReadersMessage> =
        runOnIo { messageStore().fetchRecentMessages(target, limit) { readersClient().getMessagesAfter(target, it) } }

    /**
     * If the database cannot be opened, this returns an empty list instead of failing.
     */
    suspend fun getLatestMessages(target: MessageTarget, limit: Int): List<ReadersMessage> =
        runOnIo { messageStore().getOrOpenDatabase()?.getMessagesAfter(target, limit, 80) ?: emptyList() }

    suspend fun getMessagesPage(target: MessageTarget, limit: Int): List<ReadersMessage> =
        runOnIo { messageStore().getOrOpenDatabase()?.getMessagesAround(target, limit) ?: emptyList() }

    /**
     * Store and client work runs on Dispatchers.IO so main-thread callers are not blocked; the
     * caller suspends until block finishes.
     */
    private suspend fun <T> runOnIo(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * The message is saved locally only after the remote call gives a non-null result. On null
     * this returns false and the store is left untouched.
     */
    suspend fun deliverMessage(message: ReadersMessage, target: MessageTarget): Boolean {
        runSuspended { readersClient().recallMessage(message.messageId) } ?: return false
        runOnIo { messageStore().saveMessage(message, target) }
        return true
    }
}
