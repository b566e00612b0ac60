package com.garrelia.stubs

import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersUser
import com.garrelia.core.readers.SyncApi
import com.garrelia.core.readers.SyncChange
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The program's ReadersClient against the readers' stand-in (stubs/readers), started with python3
 * on a free loopback port. The stand-in writes mailed codes to its log, which is read here.
 */
class ReadersServiceTest {
    /**
     * The startup read and mailedCode both take from this queue in order, so lines skipped while
     * looking for one code are gone.
     */
    private val log = LinkedBlockingQueue<String>()
    /**
     * --test-admin turns on the /test-only/support call that setSupport uses.
     */
    private val stub: Process = ProcessBuilder(
        "python3", File("stubs/readers/server.py").absolutePath, "--port", "0", "--test-admin",
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start().also { process ->
        Thread { process.inputStream.bufferedReader().forEachLine { log.put(it) } }.apply { isDaemon = true }.start()
    }
    /**
     * Only the first output line is read for the address, waiting up to 20 seconds. Without a
     * match the process is stopped and construction fails.
     */
    private val base: String = Regex("http://127\\.0\\.0\\.1:\\d+")
        .find(log.poll(20, TimeUnit.SECONDS).orEmpty())?.value ?: run { stub.destroy(); error("the stand-in did not start") }

    @AfterTest
    fun stop() {
        stub.destroy()
        stub.waitFor(10, TimeUnit.SECONDS)
    }

    /** The next code the stand-in "mailed" to [email]. */
    private fun mailedCode(email: String): String {
        // The email is escaped so its dots match literally, and the code is exactly six digits.
        val line = Regex("mail to ${Regex.escape(email)}: \\S+ code (\\d{6})")
        // Lines without a code for this email are dropped; if no line arrives within 10 seconds,
        // the call fails.
        while (true) {
            val next = log.poll(10, TimeUnit.SECONDS) ?: error("no code was mailed to $email")
            line.find(next)?.let { return it.groupValues[1] }
        }
    }

    /** Opens an account and signs it in with its mailed code; the client keeps the token. */
    private suspend fun reader(name: String): Pair<ReadersClient, ReadersUser> {
        val client = ReadersClient(base)
        val email = "${name.lowercase()}@example.test"
        client.register(email, "Secret 1", name)
        // verify returns the session token and the user; the token is set on the client so later
        // calls are signed in.
        val (token, user) = client.verify(email, mailedCode(email), "$name's computer", "$name-key", emptyMap())
        client.token = token
        return client to user
    }

    private suspend fun friends(): Pair<Pair<ReadersClient, ReadersUser>, Pair<ReadersClient, ReadersUser>> {
        val ann = reader("Ann")
        val bob = reader("Bob")
        // Ann asks, and Bob accepts the only request waiting for him.
        ann.first.sendFriendRequestByEmail("bob@example.test")
        bob.first.acceptFriendRequest(bob.first.getFriends().incoming.single().id)
        return ann to bob
    }

    @Test
    fun `signing up takes the mailed code before the password signs in`() = runBlocking {
        val client = ReadersClient(base)
        client.register("ann@example.test", "Secret 1", "Ann")
        // Before verification the password sign-in fails with code "unverified".
        val unverified = assertFailsWith<ApiException> {
            client.signIn("ann@example.test", "Secret 1", "laptop", "key-1", null, false, emptyMap())
        }
        assertEquals("unverified", unverified.code)
        // A code that cannot match what was mailed is refused.
        assertFailsWith<ApiException> { client.verify("ann@example.test", "000000x", "laptop", "key-1", emptyMap()) }

        val (token, user) = client.verify("ann@example.test", mailedCode("ann@example.test"), "laptop", "key-1", emptyMap())
        client.token = token
        assertEquals("Ann", client.currentUser().name)
        assertFalse(user.support?.supporter ?: false)
        // Once verified, a new client signs in with the password as the same user.
        val (_, again) = ReadersClient(base).signIn("ann@example.test", "Secret 1", "desktop", "key-2", null, false, emptyMap())
        assertEquals(user.id, again.id)
    }

    @Test
    fun `a friend request waits for its acceptance`() = runBlocking {
        val (ann, annUser) = reader("Ann")
        val (bob, bobUser) = reader("Bob")
        // The first call returns false here.
        assertFalse(ann.sendFriendRequestByEmail("bob@example.test", "We met at the club."))
        val request = bob.getFriends().incoming.single()
        assertEquals(annUser.id, request.from?.id)
        assertEquals(bobUser.id, ann.getFriends().outgoing.single().to?.id)
        assertTrue(ann.getFriends().friends.isEmpty())

        bob.acceptFriendRequest(request.id)
        // After acceptance each side lists the other as its only friend.
        assertEquals(listOf(bobUser.id), ann.getFriends().friends.map { it.id })
        assertEquals(listOf(annUser.id), bob.getFriends().friends.map { it.id })
    }

    @Test
    fun `a message reaches the friend and comes back read`() = runBlocking {
        val (ann, bob) = friends()
        val sent = ann.first.sendMessage("Have you started the book?", MessageTarget.Friend(bob.second.id))
        // mine is true for the sender's own copy.
        assertTrue(sent.mine)

        // Bob has one unread message from Ann before opening the conversation.
        assertEquals(1, bob.first.getConversations().single { it.friend.id == ann.second.id }.unread)
        val received = bob.first.getMessagePage(MessageTarget.Friend(ann.second.id), null).messages.single()
        assertEquals("Have you started the book?", received.text)
        assertFalse(received.mine)
        // Bob reading the page marks the message read as Ann sees it, and his unread count falls
        // to 0.
        assertTrue(ann.first.getMessagePage(MessageTarget.Friend(bob.second.id), null).messages.single().read)
        assertEquals(0, bob.first.getConversations().single().unread)
    }

    @Test
    fun `sync is refused to a reader without support`() = runBlocking {
        val (client, user) = reader("Ann")
        val place = SyncChange("Library", "hash", "Dune", "place", body = buildJsonObject { put("page", 3) }, changedAt = "2024-05-01T10:00:00Z")
        val refused = assertFailsWith<ApiException> { SyncApi.pushSync(client, "device-1", "Laptop", listOf(place)) }
        // Without support the push fails with status 403 and code sync_needs_unlock, and the sync
        // state shows it locked.
        assertEquals(403, refused.status)
        assertEquals("sync_needs_unlock", refused.code)
        assertFalse(SyncApi.getSyncState(client).unlocked)

        setSupport(user.email)
        // After setSupport the same change is accepted.
        assertEquals(1, SyncApi.pushSync(client, "device-1", "Laptop", listOf(place)).accepted)
    }

    /** Test only: gives a reader support through the stand-in's --test-admin call. */
    private fun setSupport(email: String) {
        val body = """{"email": "$email", "supporter": true}""".toRequestBody("application/json".toMediaType())
        // use closes the response after its status is checked.
        OkHttpClient().newCall(Request.Builder().url("$base/test-only/support").post(body).build()).execute().use {
            assertEquals(200, it.code)
        }
    }
}
