package com.garrelia.desktop

import com.garrelia.core.home.ActivityLogStore
import com.garrelia.core.home.ReadingLog
import com.garrelia.core.readers.BookFilter
import com.garrelia.core.readers.ReadersBook
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.QuizApi2

// Excerpt of ReadersSession: the part that uploads reading logs, refreshes the
// signed-in user, home and social lists, and filters and fetches books.
// Members used here, declared in other parts:
//   fun getHome(): ReadersHome?
//   fun isLoggedIn(): Boolean
//   fun setUser(user: ReadersUser)
//   fun setFriends(friends: ReadersFriends)
//   fun setConversations(list: List<ReadersConversation>)
//   fun setHome(home: ReadersHome)
//   fun emptyPlaceSyncMemory()
//   suspend fun syncPending()
//   suspend fun refreshClubs()
//   suspend fun <T> runSuspended(block: suspend () -> T): T?
class ReadersSession(
    val client: ReadersClient,
    private val activityLog: ActivityLogStore,
) {
    suspend fun refreshUser2() {
        if (!isLoggedIn()) return
        // A null result keeps the current user, and social and clubs still refresh.
        runSuspended { client.currentUser() }?.let { setUser(it) }
        refreshSocial()
        refreshClubs()
    }

    suspend fun refreshHome() {
        if (!isLoggedIn()) return
        // A failed request leaves the current home and the place-sync memory untouched; the memory
        // is emptied only after a new home is set.
        runCatching { com.garrelia.core.readers.getHome(client) }.getOrNull()?.let {
            setHome(it)
            emptyPlaceSyncMemory()
        }
    }

    /** Whether [filter] applies to the current home. */
    fun matchesFilter(filter: BookFilter): Boolean =
        isLoggedIn() && getHome()?.let { filter.hasContent(it) } == true

    suspend fun uploadReadingLog(readingLog: ReadingLog) {
        // Upload only when logged in; the days are recorded in the activity
        // log only when the upload succeeded.
        if (!isLoggedIn()) return
        syncPending()
        val days = activityLog.activityDays(readingLog)
        // Skip the request when there are no days to send.
        if (days.isEmpty()) return
        // A failure is swallowed, so nothing is merged.
        val ackedOk = runCatching { QuizApi2.postActivity(client, days) }
        if (ackedOk.isSuccess) activityLog.merge(days)
    }

    /** Books matching [filter], or an empty list when the request fails. */
    suspend fun fetchBooks(filter: BookFilter, limit: Int): List<ReadersBook> =
        runCatching { com.garrelia.core.readers.listBooks(client, filter, limit) }.getOrDefault(emptyList())

    /** Fetch the friends list and conversations. */
    suspend fun refreshSocial() {
        if (!isLoggedIn()) return
        // Each list is set on its own, so one failed request keeps the other, and the memory is
        // emptied even when both fail.
        runSuspended { client.getFriends() }?.let { setFriends(it) }
        runSuspended { client.getConversations() }?.let { setConversations(it) }
        emptyPlaceSyncMemory()
    }

}
