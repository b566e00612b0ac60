package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.BookKeyBuilder
import com.garrelia.core.readers.BookShareKeys
import com.garrelia.core.readers.IconCache
import com.garrelia.core.readers.MessageQueue
import com.garrelia.core.readers.MessageStore2
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.NoticePoller
import com.garrelia.core.readers.OfflineTracker
import com.garrelia.core.readers.OutgoingMessage
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersClubRequest
import com.garrelia.core.readers.ReadersClubRules
import com.garrelia.core.readers.ReadersConversation
import com.garrelia.core.readers.ReadersFriends
import com.garrelia.core.readers.ReadersHome
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersNotifications
import com.garrelia.core.readers.ReadersReader
import com.garrelia.core.readers.ReadersUser
import com.garrelia.core.readers.SharingStore
import java.time.Instant
import java.util.concurrent.CancellationException

class ReadersSession {
    private val settings: ReadersPreferences
    private val sealKey: String
    private val cookieStore: ReadersCookieStore
    private val deviceName: String
    private val store: JsonFileStore<ReadersSaved>

    private val savedState: ReadersSaved

    private val client: ReadersClient

    private val offlineStore: IconCache
    private val friendStore: MessageStore2
    private val noticePoller: NoticePoller

    private val clubs: MutableState<List<ReadersClub>>
    private val myClubs: MutableState<List<ReadersClub>>
    private val clubRequests: MutableState<List<ReadersClubRequest>>
    private val home: MutableState<ReadersHome?>
    private val persons: MutableState<List<ReadersPerson>?>
    private val isLoggedIn: MutableState<Boolean>
    private val user: MutableState<ReadersUser?>
    private val friends: MutableState<ReadersFriends?>
    private val conversations: MutableState<List<ReadersConversation>>
    private val notifications: MutableState<ReadersNotifications?>
    private val offlineTracker: OfflineTracker
    private val lastSyncedAt: MutableState<Instant?>
    private val pendingAction: MutableState<ReadersClubRules?>
    private val headersState: MutableState<Int>

    val messageQueue: MessageQueue

    fun enqueueMessage(
        content: OutgoingMessage.MessageContent,
        target: MessageTarget,
        onDone: (() -> Unit)? = null,
        block: suspend ((Double) -> Unit) -> ReadersMessage
    ): Long = messageQueue.enqueue(
        content = content,
        target = target,
        onDone = onDone,
        block = { onProgress -> block(onProgress) }
    )

    private val hiddenVisible: MutableState<Boolean>
    val hiddenStore: SharingStore
    private val deviceKey: MutableState<Int>
    private val clubsState: MutableState<Map<String, List<ReadersReader>>>

    fun getHiddenVisible(): Boolean {
        return hiddenVisible.value
    }

    fun setHiddenVisible(hidden: Boolean) {
        hiddenVisible.value = hidden
    }

    val sharingVersion: Int get() = deviceKey.value

    private fun setSharingVersion(value: Int) {
        deviceKey.value = value
    }

    fun isVisibleRecord(book: BookRecord, share: SharingStore.ShareAudience): Boolean {
        // Read so that callers recompose when the sharing settings change.
        sharingVersion
        return hiddenStore.lacks(BookShareKeys.fromRecord(book), share)
    }

    fun isSelectedRecords(books: List<BookRecord>, share: SharingStore.ShareAudience): Boolean {
        // Read for the same recomposition reason as in isVisibleRecord.
        sharingVersion
        return hiddenStore.allLack(books.map { BookShareKeys.fromRecord(it) }, share)
    }

    fun setSharingRecords(
        books: List<BookRecord>,
        share: SharingStore.ShareAudience,
        visible: Boolean
    ) {
        hiddenStore.updateSharing(books.map { BookShareKeys.fromRecord(it) }, share, visible)
        // Bumping the version makes every reader of sharingVersion recompose after the change.
        setSharingVersion(sharingVersion + 1)
    }

    fun getClubsState(): Map<String, List<ReadersReader>> {
        return clubsState.value
    }

    private fun setClubsState(state: Map<String, List<ReadersReader>>) {
        clubsState.value = state
    }

    suspend fun getWhoHas(book: List<BookRecord>) {
        if (!isLoggedIn() || book.isEmpty()) return
        // Only the first 200 books are queried; the rest get no who-has data from this call.
        val keys = book.take(200).map { BookKeyBuilder.buildKey(it.title, it.authors) }
        // On any failure the existing clubs state is left unchanged.
        val result = runCatching { client.getWhoHas(keys) }.getOrNull() ?: return
        // Map plus keeps earlier keys, and a key in the new result replaces the old list for that
        // key.
        setClubsState(getClubsState() + result)
    }

    /** Total unread count across conversations, clubs, own clubs and incoming friend requests. */
    val totalUnread: Int
        get() = getConversations().sumOf { conversation -> conversation.unread } +
              getClubs().sumOf { club -> club.unread ?: 0 } +
              getMyClubs().size +
              (getFriends()?.incoming?.size ?: 0)

    val clubRules: ReadersClubRules? get() = pendingAction.value

    private fun setClubRules(rules: ReadersClubRules?) {
        pendingAction.value = rules
    }

    /**
     * Null when there are no pending rules or their club is not in the current list.
     */
    val rulesClub: ReadersClub? get() = clubRules?.let { rules ->
        getClubs().firstOrNull { club -> club.id == rules.club }
    }

    val headerCount: Int get() = headersState.value

    private fun setHeaderCount(value: Int) {
        headersState.value = value
    }

    private var pendingAction2: (suspend () -> Unit)? = null
    private var onRefresh: (() -> Unit)? = null
    private var callback: (() -> Unit)? = null

    private fun describeHost(): String {
        val host = runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrNull()
        // If the host lookup fails, only the OS name is used; otherwise the result looks like
        // "host (os)".
        return if (host != null) "$host (${System.getProperty("os.name")})" else System.getProperty("os.name")
    }

    private fun persistSession() {
        // A next poll time is only chosen while logged in, so a logged-out snapshot stores null.
        val nextSyncAt = if (isLoggedIn()) offlineTracker.choose(getNextPollAt()) else null
        store.save(
            ReadersSaved(
                user = getUser(),
                friends = getFriends(),
                conversations = getConversations(),
                clubs = getClubs(),
                myClubs = getMyClubs(),
                clubRequests = getClubRequests(),
                home = getHome(),
                nextPollAtMs = nextSyncAt?.toEpochMilli()
            ),
        )
        // Set after saving so the in-memory value matches what was just written.
        setNextPollAt(nextSyncAt)
    }

    suspend fun <T> runSuspended(block: suspend () -> T): T? {
        setRefreshing(true)
        return try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops; otherwise it would be
            // shown as an error and the caller would get null.
            throw e
        } catch (e: Exception) {
            reportError(e)
            null
        } finally {
            // Runs even on cancellation or error, so the refreshing flag never stays on.
            setRefreshing(false)
        }
    }

    fun reportError(e: Exception) {
        if (e is ApiException) {
            // The message is still shown after an unauthorized error clears the session.
            if (e.isUnauthorized) clearSession()
            setErrorMessage(e.message)
        } else {
            // Falls back to the exception class name when there is no message.
            setErrorMessage(e.message ?: e::class.simpleName)
        }
    }

    /** Runs an API read: success marks the server reachable; a failure is recorded
     *  by the offline tracker instead of being shown as an error message. */
    private suspend fun <T> runGuarded(block: suspend () -> T): T? = try {
        block().also {
            offlineTracker.markOnline()
            setLastSyncedAt(null)
        }
    } catch (e: CancellationException) {
        // Rethrown for the same reason as in runSuspended: cancellation must not count as an
        // offline failure.
        throw e
    } catch (e: Exception) {
        // An unauthorized response ends the session first, then still counts as a failure for the
        // offline tracker.
        if (e is ApiException && e.isUnauthorized) clearSession()
        offlineTracker.recordFailure(e)
        // While offline, lastSyncedAt holds the last time the server answered; a later success
        // sets it back to null.
        setLastSyncedAt(offlineTracker.lastOnline)
        null
    }

    private fun applySession(token: String, user: ReadersUser?) {
        // The client gets the token before persistSession runs, so the snapshot reflects the new
        // session.
        client.token = token
        saveToken(token)
        setUser(user)
        setPendingCode(null)
        setCodeRequested(false)
        setDailyQuiz(null)
        setNotice(null)
        persistSession()
    }

    fun setPendingAction2(action: (suspend () -> Unit)?) {
        pendingAction2 = action
    }

    fun logout() {
        clearSession()
    }

    fun setOnRefresh(callback: (() -> Unit)?) {
        onRefresh = callback
    }

    private fun clearSession() {
        client.token = null
        saveToken(null)
        setUser(null)
        setFriends(null)
        setConversations(emptyList())
        setClubs(emptyList())
        setMyClubs(emptyList())
        setClubRequests(emptyList())
        setHome(null)
        setPersons(null)
        setClubRules(null)
        messageQueue.clearAll()
        friendStore.clearAll()
        offlineTracker.markOnline()
        setLastSyncedAt(null)
        // Saved after all fields are cleared, so the stored snapshot holds no user data.
        persistSession()
        noticePoller.delete()
        setNotifications(null)
        // Invoked last so the callback sees the fully cleared state.
        onRefresh?.invoke()
    }

    companion object
}
