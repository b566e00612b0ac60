package com.garrelia.desktop

import com.garrelia.core.readers.BookRef
import com.garrelia.core.readers.ReadersConversationPage
import com.garrelia.core.readers.NoticePoller
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReportReason
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReadersSession(
    private val settings: ReadersPreferences,
    sealKey: ByteArray? = null,
) {
    private val client = ReadersClient(client = httpClient)
    private val offlineStore = OfflineMessageStore(jsonFile("readers-libraries"), sealKey)
    private val noticePoller = NoticePoller(client, offlineStore)

    /** Checks [friendId], then refreshes the social state. */
    suspend fun checkFriend(friendId: Int) {
        offline { currentClient().checkFriend(friendId) }
        refreshSocial()
    }

    /** Reloads the blocked people, if signed in. */
    suspend fun refreshPersonSelection() {
        if (!isLoggedIn) return
        // Without a reply the current person list is kept.
        val personList = offline { currentClient().getBlocked() } ?: return
        setPersons(personList)
    }

    /**
     * Add [person] to your blocked list, or remove them.
     * @return false if the server's reply wasn't heard.
     */
    suspend fun setPersonBlocked(person: ReadersPerson, blocked: Boolean): Boolean {
        // A null result means no reply was heard, so local lists stay untouched and false is
        // returned.
        offline { currentClient().setBlocked(person.id, blocked) } ?: return false
        // Blocking drops that person's conversations locally before the refresh, so they vanish at
        // once. Unblocking restores nothing here; only later refreshes can bring them back.
        if (blocked) setConversations(conversations.filterNot { it.friend.id == person.id })
        refreshPersonSelection()
        refreshSocial()
        return true
    }

    /**
     * Report [reportedMessage], or the profile of [person] when there is no message.
     * @return false if the server's reply wasn't heard.
     */
    suspend fun sendMessage(
        reportedMessage: ReadersMessage?,
        person: ReadersPerson,
        reason: ReportReason,
        text: String,
    ): Boolean {
        return offline {
            currentClient().submitReport(
                messageId = reportedMessage?.messageId,
                personId = if (reportedMessage == null) person.id else null,
                reason = reason,
                text = text.trim(),
            )
        } != null
    }

    // Fetches one page of messages for [book] and stores it off the main thread.
    // Returns the fetched page, or null on failure, when nothing is stored.
    suspend fun fetchAndStore(
        book: BookRef, limit: Int?,
    ): ReadersConversationPage? {
        // Both a thrown error and a null page return before anything is stored.
        val page = try {
            client.getMessagePage(book, limit)
        } catch (e: Throwable) {
            return null
        } ?: return null
        // The page is returned only after the store has applied it.
        withContext(Dispatchers.IO) { messageStore().applyUpdate(page, book) }
        return page
    }

    companion object
}
