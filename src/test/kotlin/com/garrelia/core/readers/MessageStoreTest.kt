/*
 * Exercises the local message history through a real SQLite file in a temporary directory: saving,
 * paging around an id, hiding and deleting, chat stats, word search with filters, lookup by time
 * and top senders. Every test shares one MessageStore over one JdbcSession, which cleanUp closes
 * before the directory is removed. The last test builds its own ConversationStore over the same
 * kind of session to show older messages being pulled from a server callback when nothing is
 * stored yet.
 */
package com.garrelia.core.readers

import com.garrelia.core.export.SqlSession
import java.io.File
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The local message history: what is kept, paged and found again. */
class MessageStoreTest {
    /**
     * A fresh directory for each test instance, so each test starts with an empty history file.
     */
    private val dir: File = Files.createTempDirectory("readers-history").toFile()
    /**
     * Stats for Friend(4) come out empty even though it shares the number 4 with this club chat.
     */
    private val chat = MessageTarget.Club(4)
    private val ann = ReadersPerson(id = 11, name = "Ann")
    private val bob = ReadersPerson(id = 12, name = "Bob")
    /**
     * The store owns the session and closes it in cleanUp.
     */
    private val store = MessageStore(JdbcSession(File(dir, "History.sqlite")))

    @AfterTest
    fun cleanUp() {
        // The store is closed first so that the SQLite file is released before the directory is
        // deleted.
        store.close()
        dir.deleteRecursively()
    }

    /** A session over one SQLite file through sqlite-jdbc. */
    private class JdbcSession(file: File) : SqlSession {
        /**
         * Each session holds one connection to the file for its whole life.
         */
        private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:${file.path}")

        override fun exec(sql: String) {
            connection.createStatement().use { it.execute(sql) }
        }

        override fun execWithParams(sql: String, params: List<Any?>) {
            connection.prepareStatement(sql).use { statement ->
                params.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
                statement.execute()
            }
        }

        override fun query(sql: String, args: List<Any?>): List<List<Any?>> =
            connection.prepareStatement(sql).use { statement ->
                args.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
                // Each row becomes a list of all its column values in column order, read through
                // the result set metadata.
                statement.executeQuery().use { rows ->
                    buildList { while (rows.next()) add((1..rows.metaData.columnCount).map { rows.getObject(it) }) }
                }
            }

        override fun lastInsertRowId(): Long = 0

        override fun close() = connection.close()
    }

    /**
     * The day of month is id % 9 + 1, so ids 1 to 6 fall on days 2 to 7, each later than the one
     * before.
     */
    private fun message(id: Int, text: String, from: ReadersPerson = ann, at: String = "2024-05-0${id % 9 + 1}T10:00:00Z") =
        ReadersMessage(id = id, text = text, from = from, at = at, club = 4)

    @Test
    fun `saved messages page back in id order and hidden ones leave the history`() {
        store.saveMessages((1..6).map { message(it, "message $it") }, chat)
        // Before id 5 with limit 2 gives the two nearest lower ids, oldest first. After id 5 gives
        // only 6, since no higher ids exist.
        assertEquals(listOf(3, 4), store.getMessagesBefore(chat, 5, 2).map { it.id })
        assertEquals(listOf(6), store.getMessagesAfter(chat, 5, 10).map { it.id })
        // Around id 5 includes the anchor itself: two before, 5, then one after.
        assertEquals(listOf(3, 4, 5, 6), store.getMessagesAround(chat, 5, before = 2, after = 1).map { it.id })
        // Saving a message again as hidden removes it.
        store.saveMessages(listOf(message(4, "").copy(hidden = true)), chat)
        // Message 4 was saved again with hidden = true, and now it cannot be read back.
        assertNull(store.getMessage(chat, 4))
        store.deleteMessages(listOf(6), chat)
        val stats = store.getChatStats(chat)
        // After hiding 4 and deleting 6, ids 1, 2, 3 and 5 remain. The expected 4, 1 and 5 match
        // their count, lowest id and highest id.
        assertEquals(ArchivedChat(chat, 4, 1, 5, complete = false), stats)
        store.markChatComplete(chat)
        assertTrue(store.getChatStats(chat).complete)
        // Another chat with the same ids is kept apart.
        assertEquals(ArchivedChat(MessageTarget.Friend(4), 0, null, null, false), store.getChatStats(MessageTarget.Friend(4)))
    }

    @Test
    fun `search finds words with their snippet and honours the filters`() {
        store.saveMessages(
            listOf(
                message(1, "The river ran past the mill."),
                message(2, "Nothing to see here", from = bob),
                message(3, "Back at the river again, see https://example.org", from = bob),
            ),
            chat,
        )
        val found = store.search("river")
        // Both river messages are found with the later one (id 3) first.
        assertEquals(listOf(3, 1), found.map { it.message.id })
        assertEquals(chat, found.first().chat)
        assertTrue(found.all { match -> match.highlights.isNotEmpty() && "river" in match.snippet })
        // The sender filter drops message 1, which is from Ann.
        assertEquals(listOf(3), store.search("river", filter = MessageFilter(sender = bob.id)).map { it.message.id })
        // An empty query with a links filter still returns the one message that has a link.
        assertEquals(listOf(3), store.search("", filter = MessageFilter(links = true)).map { it.message.id })
        // Nothing to look for and no filter gives nothing, not every message.
        assertEquals(emptyList(), store.search("  "))
        assertEquals(emptyList(), store.search("river", chat = MessageTarget.Friend(9)))
    }

    @Test
    fun `the message at a time and the top senders come from the history`() {
        store.saveMessages(
            listOf(
                message(1, "a", at = "2024-05-01T10:00:00Z"),
                message(2, "b", from = bob, at = "2024-05-02T10:00:00Z"),
                message(3, "c", from = bob, at = "2024-05-03T10:00:00Z"),
            ),
            chat,
        )
        // Noon of the first day falls after message 1, so the next message at or after it is 2.
        assertEquals(2, store.getMessageAtOrAfter(chat, Instant.parse("2024-05-01T12:00:00Z"))?.id)
        // After the last message the newest one is given.
        assertEquals(3, store.getMessageAtOrAfter(chat, Instant.parse("2024-06-01T00:00:00Z"))?.id)
        // Senders are ranked by message count, highest first: Bob with 2, then Ann with 1.
        assertEquals(listOf(bob.id to 2, ann.id to 1), store.getTopSenders(chat).map { (person, count) -> person.id to count })
    }

    @Test
    fun `older messages of a conversation with nothing stored are fetched from the server`() {
        // The constructor reference lets the store open one JdbcSession for each database file it
        // needs.
        val conversations = ConversationStore(File(dir, "Messages"), { true }, ::JdbcSession)
        try {
            val onServer = (1..9).map { message(it, "message $it") }
            // Scrolled to the top above message 8, with nothing of the chat in the history yet.
            val older = runBlocking {
                // The callback plays the server. It returns up to the three messages below the
                // given id, so 5, 6 and 7 come back for id 8.
                conversations.fetchRecentMessages(chat, 8) { before -> onServer.filter { it.id < before }.takeLast(3) }
            }
            assertEquals(listOf(5, 6, 7), older.map { it.id })
        } finally {
            // Runs even when the assertion fails, so the store's files are cleared before cleanUp
            // deletes the directory.
            conversations.clearAll()
        }
    }
}
