package com.garrelia.core.readers

import com.garrelia.core.export.SqlSession
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/**
 * Local store of Readers conversations in [folder]: a per-conversation JSON cache and a SQLite history
 * (`History.sqlite`).
 *
 * - **[syncMessages]** backfills a conversation into the local history one page at a time, marking it complete once
 *   an empty page comes back.
 * - **[fetchRecentMessages]** prefers the locally stored history and only backfills a page when nothing is stored.
 * - **[applyUpdate]** applies one conversation update to the SQLite history.
 *
 * The history is only opened, and the JSON cache only written, while [signedIn] returns true.
 */
class ConversationStore(
    private val folder: File,
    private val signedIn: () -> Boolean,
    private val openDatabase: (File) -> SqlSession,
) {
    /** The SQLite history once it has been opened. */
    private var opened: MessageStore? = null

    /** Targets with a backfill running, so two backfills of one conversation never overlap. */
    private val inFlight = HashSet<MessageTarget>()

    private val listSerializer = ListSerializer(ReadersMessage.serializer())

    /**
     * The SQLite history, opened on first use; null while signed out or when it can't be opened (a later call tries
     * again).
     */
    @Synchronized
    fun database(): MessageStore? {
        // Checked before the cached handle, so signing out hides an already opened history without
        // closing it.
        if (!signedIn()) return null
        opened?.let { return it }
        val store = try {
            folder.mkdirs()
            MessageStore(openDatabase(File(folder, "History.sqlite")))
        } catch (_: Throwable) {
            null
        }
        // A failed open is not remembered, so the next call tries again.
        if (store != null) opened = store
        return store
    }

    private fun file(target: MessageTarget) = File(folder, "${ChatKeys.keyOf(target)}.json")

    /** Cached messages for a conversation, or empty when none. */
    fun loadMessages(target: MessageTarget): List<ReadersMessage> = try {
        ReadersClient.json.decodeFromString(listSerializer, file(target).readText())
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Caches a conversation's last 300 messages as JSON (only while signed in) and copies the last 60 into the SQLite
     * history.
     */
    fun saveMessages(list: List<ReadersMessage>, target: MessageTarget) {
        if (!signedIn()) return
        try {
            // The cache is written to a temporary file and renamed over the old one, so a failed
            // write never leaves a half-written cache.
            folder.mkdirs(); val f = file(target); val tmp = File("${f.path}.tmp")
            tmp.writeText(ReadersClient.json.encodeToString(listSerializer, list.takeLast(300)))
            // If the rename fails while the old file is still there, the old file is deleted and
            // the rename is tried once more.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        } catch (_: Throwable) { }
        // This has its own try, so the history copy still happens when the JSON write fails.
        try { database()?.saveMessages(list.takeLast(60), target) } catch (_: Throwable) { }
    }

    /** Saves one message into the SQLite history only, without touching the JSON cache. */
    fun saveMessage(message: ReadersMessage, target: MessageTarget) {
        try { database()?.saveMessages(listOf(message.copyRecalled()), target) } catch (_: Throwable) { }
    }

    /** Removes one message from the local history. */
    fun deleteMessage(id: Int, target: MessageTarget) {
        try { database()?.deleteMessages(listOf(id), target) } catch (_: Throwable) { }
    }

    /**
     * Applies one conversation update to the SQLite history: saves its messages, deletes the hidden and deleted ones
     * and stores the recalled ones as recalled.
     */
    fun applyUpdate(update: ReadersConversationPage, target: MessageTarget) {
        val record = database() ?: return

        try {
            record.saveMessages(update.messages, target)
            if (update.hidden.isNotEmpty() || update.deleted.isNotEmpty()) {
                record.deleteMessages(update.hidden + update.deleted, target)
            }
            update.recalled
                .mapNotNull { id -> record.getMessage(target, id) }
                .filter { it.recalled != true }
                .let { record.saveMessages(it.map(ReadersMessage::copyRecalled), target) }
        } catch (_: Throwable) { }
    }

    /** Closes the search database and deletes every cached conversation along with it. */
    @Synchronized
    fun clearAll() {
        opened?.close(); opened = null; folder.deleteRecursively()
    }

    /**
     * Pulls older pages for [target] (via [pageFetcher]) and writes them into the local database until the history is
     * exhausted or [maxPages] reached, marking the chat complete on an empty page. With nothing stored it pages back
     * from [from], when given. Does nothing while a backfill of the same target is running.
     */
    suspend fun syncMessages(target: MessageTarget, maxPages: Int, from: Int? = null, pageFetcher: suspend (Int) -> List<ReadersMessage>?) {
        val db = database() ?: return
        synchronized(inFlight) {
            // This returns before the try, so the finally below never removes the entry of the
            // backfill that is already running.
            if (!inFlight.add(target)) return
        }

        try {
            repeat(maxPages) {
                // Stats are read again on every page, because each saved page moves the oldest
                // stored id further back.
                val st = db.getChatStats(target)
                if (st.complete) return
                // With nothing stored the backfill pages back from [from]; without one it stops.
                val top = st.oldest ?: from ?: return
                // A null page stops the backfill without marking the chat complete, so a later
                // sync can try again.
                val fetched = pageFetcher(top) ?: return
                if (fetched.isEmpty()) {
                    try { db.markChatComplete(target) } catch (_: Throwable) { }
                    return
                }
                try { db.saveMessages(fetched, target) } catch (_: Throwable) { }
            }
        } finally {
            synchronized(inFlight) {
                inFlight.remove(target)
            }
        }
    }

    /**
     * Returns up to 80 locally stored messages for [beforeId], backfilling one page first when none are stored.
     */
    suspend fun fetchRecentMessages(target: MessageTarget, beforeId: Int, pageFetcher: suspend (Int) -> List<ReadersMessage>?): List<ReadersMessage> {
        val db = database() ?: return emptyList()
        db.getMessagesBefore(target, beforeId, 80).let {
            if (it.isNotEmpty()) return it
        }
        syncMessages(target, 1, beforeId, pageFetcher)
        // The history is read again after backfilling one page, and the result can still be empty.
        return db.getMessagesBefore(target, beforeId, 80)
    }
}
