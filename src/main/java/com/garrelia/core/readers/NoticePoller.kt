package com.garrelia.core.readers

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Polls the notice inbox, keeping the last cursor and the user it belongs to in [file].
 *  - **first sight** of a user (no saved cursor for that user) returns no notices; the
 *    cursor is still fetched and saved, so later polls only return newer notices;
 *  - when a [filter] is set, only notices it accepts come out.
 */
class NoticePoller(
    private val file: File,
    /**
     * Optional filter for returned notices — see [PersistentIdSet].
     * Null returns every notice of the page.
     */
    private val filter: PersistentIdSet? = null,
) {
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable private data class Kept(val user: Int, val cursor: Long)

    private val mutex = Mutex()

    /**
     * A missing, unreadable or malformed file yields null, so the poll becomes a cold start rather
     * than an error.
     */
    private fun readKept(): Kept? = runCatching { json.decodeFromString<Kept>(file.readText()) }.getOrNull()

    private fun saveKept(
        user: Int,
        cursor: Long,
    ) {
        // Write failures are swallowed; the poll still returns its notices, and the previous
        // cursor stays in place for the next poll.
        runCatching {
            file.parentFile?.mkdirs()
            // Written to a temp file first, then renamed over the real one.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.encodeToString(Kept(user, cursor)))
            tmp.renameTo(file)
        }
    }

    /**
     * One poll of the notice inbox for [userId]: the notices the caller should surface
     * (empty on first sight), saving the new cursor either way. Polls are serialised by [mutex].
     */
    suspend fun fetchNotices(
        client: ReadersClient,
        userId: Int,
    ): List<ReadersNotice> =
        mutex.withLock {
            val kept = readKept()
            // A cursor saved for another user counts as none, so switching users is a cold start,
            // and the save then replaces that user's cursor.
            fetchFrom(client, userId, if (kept != null && kept.user == userId) kept else null)
        }

    private suspend fun fetchFrom(
        client: ReadersClient,
        userId: Int,
        kept: Kept?,
    ): List<ReadersNotice> {
        // A cold start (no usable cursor) still fetches — to mint one — but returns nothing.
        val page = client.notices(after = kept?.cursor)
        // The cursor is saved whether or not any notices are returned.
        saveKept(userId, page.cursor)
        if (kept == null) return emptyList()
        val filter = this.filter ?: return page.notices
        // Keep only the notices the filter accepts.
        return page.notices.filter { filter.remember(it) }
    }

    fun delete() {
        // With the file gone, the next poll reads no cursor and is a cold start.
        file.delete()
    }
}
