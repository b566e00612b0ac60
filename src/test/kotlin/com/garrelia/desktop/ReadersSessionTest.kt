/*
 * Runs the account, friends, chat, ratings, reports, clubs and loan flows of ReadersSession
 * against a local Python server started once per test with its output read line by line. Each
 * session gets its own state folder, its own SecretsStore and a fixed machine id. Sign-ups are
 * finished by pulling the six-digit code out of that output, so each test goes through signUp
 * before it uses an account. Several tests drive two sessions in turn: one acts, the other
 * refreshes, then acts on what it sees. That is how invites are accepted and messages fetched.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.BorrowedBook
import com.garrelia.core.readers.LoanMemory
import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersLoan
import com.garrelia.core.readers.ReadersRemote
import com.garrelia.core.readers.TransferService
import com.garrelia.core.readers.acceptLoan
import com.garrelia.core.readers.offerLoan
import com.garrelia.core.readers.ReportReason
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The readers' account, friends, chat, reports and clubs through [ReadersSession], as the Friends
 * and Clubs screens drive it, against the readers' stand-in (stubs/readers) on a free loopback
 * port. The stand-in writes mailed codes to its log, which is read here.
 */
class ReadersSessionTest {
    /**
     * Declared before the process so it already exists when the reader thread starts putting lines
     * into it; property initializers run in declaration order.
     */
    private val log = LinkedBlockingQueue<String>()
    /**
     * Standard error is dropped and standard output is drained on a daemon thread. The server's
     * output pipe is then never left full, and the thread does not keep the JVM alive after the
     * tests end.
     */
    private val stub: Process = ProcessBuilder(
        "python3", File("stubs/readers/server.py").absolutePath, "--port", "0", "--test-admin",
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start().also { process ->
        Thread { process.inputStream.bufferedReader().forEachLine { log.put(it) } }.apply { isDaemon = true }.start()
    }
    /**
     * The first output line, waited for up to 20 seconds, must hold the address the server bound
     * to; with port 0 it cannot be known before this. No line or no match stops the process and
     * fails the test class.
     */
    private val base: String = Regex("http://127\\.0\\.0\\.1:\\d+")
        .find(log.poll(20, TimeUnit.SECONDS).orEmpty())?.value ?: run { stub.destroy(); error("the stand-in did not start") }
    /**
     * Temporary state folders made by session and by the tests, removed after each test.
     */
    private val folders = mutableListOf<File>()

    @AfterTest
    fun stop() {
        // The server is stopped and waited on for up to 10 seconds before the folders are deleted.
        stub.destroy()
        stub.waitFor(10, TimeUnit.SECONDS)
        folders.forEach { it.deleteRecursively() }
    }

    /** A computer of its own: a state folder and a machine id. */
    private fun session(machine: String, folder: File = Files.createTempDirectory("social-readers").toFile().also { folders += it }) =
        ReadersSession(folder, SecretsStore(folder), base, FixedMachine(machine))

    /**
     * Gives ReadersSession a fixed title for this computer, so a repeated id stands for the same
     * machine.
     */
    private class FixedMachine(override val title: String?) : Labeled

    /** The next code the stand-in "mailed" to [email]. */
    private fun mailedCode(email: String): String {
        // Regex.escape keeps the dots of the address literal, and the group takes exactly six
        // digits after the word "code".
        val line = Regex("mail to ${Regex.escape(email)}: \\S+ code (\\d{6})")
        // Reads the log in order and throws away every line that is not a code for this address,
        // codes for other addresses included. A later call cannot see those lines again. Each wait
        // is at most 10 seconds, and a timeout fails the test.
        while (true) {
            val next = log.poll(10, TimeUnit.SECONDS) ?: error("no code was mailed to $email")
            line.find(next)?.let { return it.groupValues[1] }
        }
    }

    /** Opens an account on [session] and finishes it with the mailed code. */
    private suspend fun signUp(session: ReadersSession, name: String): String {
        val email = "${name.lowercase()}@example.test"
        assertTrue(session.signUp(name, email, "Secret 1"))
        // Until the code is entered, the session keeps the address that awaits verification.
        assertEquals(email, session.pendingVerificationEmail)
        assertTrue(session.verifyCode(mailedCode(email)))
        return email
    }

    @Test
    fun `two readers sign up, become friends and chat`() = runBlocking {
        val ann = session("11111111111111111111111111111111")
        val bob = session("22222222222222222222222222222222")
        signUp(ann, "Ann")
        val bobEmail = signUp(bob, "Bob")
        assertTrue(ann.isSignedIn && bob.isSignedIn)

        // The invite is made by address. The other side sees it only after refreshSocial, and
        // single() requires exactly one incoming invite.
        assertTrue(ann.requestFriend(bobEmail))
        bob.refreshSocial()
        bob.acceptInvite(bob.friends!!.incoming.single().id)
        // The sender refreshes as well, so the accepted invite shows up as exactly one friend.
        ann.refreshSocial()
        val bobSeen = ann.friends!!.friends.single()
        assertEquals("Bob", bobSeen.name)

        // Sent through the raw client with the friend id as seen by the sender; the receiver
        // fetches with the sender's own user id.
        ann.client.sendMessage("Hello, Bob", MessageTarget.Friend(bobSeen.id))
        val annId = ann.user!!.id
        val page = assertNotNull(bob.fetchAndStore(MessageTarget.Friend(annId), null))
        assertEquals(listOf("Hello, Bob"), page.messages.map { it.text })
        // The page was kept in Bob's history on this computer.
        assertEquals(listOf("Hello, Bob"), bob.getLatestMessages(MessageTarget.Friend(annId), 0).map { it.text })
        bob.refreshSocial()
        // After fetchAndStore, the refreshed conversation list shows the one conversation with
        // nothing unread.
        assertEquals(0, bob.conversations.single().unread)
    }

    @Test
    fun `the token is kept sealed, and signing in again on a new session restores it`() = runBlocking {
        val folder = Files.createTempDirectory("social-readers").toFile().also { folders += it }
        val first = session("33333333333333333333333333333333", folder)
        signUp(first, "Cleo")
        // A second SecretsStore over the same folder reads what the session stored. The token is
        // found only under the sealed key, never under the plain one.
        val secrets = SecretsStore(folder)
        assertNull(secrets.get("readers:token"))
        assertNotNull(secrets.get("readers:token.sealed"))

        // The same computer opens the app again: still signed in, with the same user.
        val again = session("33333333333333333333333333333333", folder)
        assertEquals(first.client.token, again.client.token)
        assertEquals("Cleo", again.user?.name)

        again.signOut()
        assertFalse(again.isSignedIn)
        // Signing out removes the sealed token from the store as well.
        assertNull(secrets.get("readers:token.sealed"))
        assertTrue(again.signIn("cleo@example.test", "Secret 1"))
        assertTrue(again.isSignedIn)
    }

    @Test
    fun `after a sign-out, the next reader on the computer sees their own ratings`() = runBlocking {
        // One session is shared by two accounts in turn, so any state kept from the first account
        // would show up for the second.
        val shared = session("56565656999999999999999999999999")
        signUp(shared, "Eve")
        shared.submitRating(4.0, "lighthouse-days", null, null)
        shared.signOut()
        signUp(shared, "Fay")
        // getValue would throw if loadRatings had not filled an entry for the book; the entry
        // exists, but holds no rating of this account.
        shared.loadRatings(listOf("lighthouse-days"))
        assertNull(shared.ratings.getValue("lighthouse-days").mine)
    }

    @Test
    fun `a wrong password and an unfinished account are told apart`() = runBlocking {
        val ann = session("44444444444444444444444444444444")
        signUp(ann, "Ann")
        val other = session("55555555555555555555555555555555")
        assertFalse(other.signIn("ann@example.test", "Wrong 1"))
        assertNotNull(other.errorMessage)
        assertFalse(other.isSignedIn)

        // Signed up but not verified; clearPendingState drops the kept address, so the later
        // sign-in alone must set it again.
        assertTrue(other.signUp("Dan", "dan@example.test", "Secret 1"))
        other.clearPendingState()
        assertFalse(other.signIn("dan@example.test", "Secret 1"))
        // The account waits for its code: the address is kept for sending it again.
        assertEquals("dan@example.test", other.pendingVerificationEmail)
    }

    @Test
    fun `past the free devices, signing in offers to sign the others out`() = runBlocking {
        signUp(session("66666666666666666666666666666666"), "Eve")
        // A second machine signs in with no trouble; on this server the third is refused.
        assertTrue(session("77777777777777777777777777777777").signIn("eve@example.test", "Secret 1"))
        val third = session("88888888888888888888888888888888")
        assertFalse(third.signIn("eve@example.test", "Secret 1"))
        // The refusal keeps the address and password typed, so the same credentials can be sent
        // again with overrideLimit, which then clears the limit.
        val limit = assertNotNull(third.deviceLimit)
        assertEquals("eve@example.test", limit.email)
        assertTrue(third.signIn(limit.email, limit.password, overrideLimit = true))
        assertNull(third.deviceLimit)
    }

    @Test
    fun `a password is set again with the mailed code`() = runBlocking {
        signUp(session("99999999999999999999999999999999"), "Fay")
        val other = session("aaaaaaaa999999999999999999999999")
        // A code is asked for from a machine that never signed in; changing the password with it
        // signs that machine in.
        assertTrue(other.requestCode("fay@example.test"))
        assertTrue(other.changePassword(mailedCode("fay@example.test"), "Newer 2"))
        assertTrue(other.isSignedIn)
        // A further machine proves the old password no longer works.
        assertFalse(session("bbbbbbbb999999999999999999999999").signIn("fay@example.test", "Secret 1"))
    }

    @Test
    fun `reporting with blocking blocks the reader, who is no friend any more`() = runBlocking {
        val ann = session("cccccccc999999999999999999999999")
        val bob = session("dddddddd999999999999999999999999")
        signUp(ann, "Ann")
        val bobEmail = signUp(bob, "Bob")
        ann.requestFriend(bobEmail)
        bob.refreshSocial()
        bob.acceptInvite(bob.friends!!.incoming.single().id)
        ann.refreshSocial()
        val person = ann.friends!!.friends.single()

        // Any reason will do here. With block = true the person goes into the session's persons
        // list and leaves its friends list.
        ann.report(person, null, ReportReason.entries.first(), "  spam  ", block = true)
        assertEquals(listOf(person.id), ann.persons?.map { it.id })
        assertTrue(ann.friends!!.friends.isEmpty())

        // With remember = true and no follow-up action, the persons list comes back empty.
        ann.checkPersonThen(person, remember = true, after = null)
        assertEquals(emptyList(), ann.persons?.map { it.id })
    }

    @Test
    fun `a club asked for can be withdrawn`() = runBlocking {
        val ann = session("eeeeeeee999999999999999999999999")
        signUp(ann, "Ann")
        val request = assertNotNull(ann.requestClub("Slow Readers", "One chapter a week", isPrivate = false))
        assertEquals(listOf("Slow Readers"), ann.clubRequests.map { it.name })
        assertTrue(ann.withdrawRequest(request))
        assertTrue(ann.clubRequests.isEmpty())
    }

    @Test
    fun `the account's support alone does not unlock the supporter's limits`() = runBlocking {
        val ann = session("ffffffff999999999999999999999999")
        signUp(ann, "Ann")
        assertFalse(ann.featureLimits.customizesAllThemes)
        // The stand-in's test-only call marks the account as a supporter, but issues no signed word.
        val body = """{"email":"ann@example.test","supporter":true}""".toRequestBody("application/json".toMediaType())
        // The response is closed straight away so its connection is released; only the server-side
        // effect matters.
        OkHttpClient().newCall(Request.Builder().url("$base/test-only/support").post(body).build()).execute().close()
        // The user is reloaded so the flag is seen; the feature limits stay locked even so.
        ann.refreshUser2()
        assertEquals(true, ann.user?.support?.supporter)
        assertFalse(ann.featureLimits.customizesAllThemes)
        assertFalse(ann.featureLimits.ownDarkLooks)
    }

    @Test
    fun `a borrowed book's delivery is told to the readers' service once`() = runBlocking {
        val ann = session("12121212999999999999999999999999")
        val bob = session("34343434999999999999999999999999")
        signUp(ann, "Ann")
        val bobEmail = signUp(bob, "Bob")
        ann.requestFriend(bobEmail)
        bob.refreshSocial()
        bob.acceptInvite(bob.friends!!.incoming.single().id)
        // The lender offers the book to the borrower's user id, and the borrower accepts it,
        // before any sync runs.
        val offered = offerLoan(bob.client, ann.user!!.id, "dune|herbert", "Dune", listOf("Frank Herbert"), 14, emptyList())
        acceptLoan(ann.client, offered.id)

        // Ann's computer holds the book that came; each sync of her loans goes through a counter.
        val told = mutableListOf<String>()
        // Records each request path ending in "/delivered", then passes the request on unchanged,
        // so the count shows how often delivery was reported.
        val counting = OkHttpClient.Builder().addInterceptor { chain ->
            chain.request().url.encodedPath.takeIf { it.endsWith("/delivered") }?.let { told += it }
            chain.proceed(chain.request())
        }.build()
        val folder = Files.createTempDirectory("loans").toFile().also { folders += it }
        // Every file-moving method throws, so the test fails if a sync tries to send, download or
        // open a transfer for this loan. acknowledge and cancel do nothing, and toSafeName keeps
        // the name.
        val storage = object : TransferService {
            override val storageDir = folder
            override suspend fun prepareLoanFiles(loan: ReadersLoan, names: List<String>) = error("not sent here")
            override suspend fun extractText(file: File, loan: ReadersLoan) = error("not received here")
            override suspend fun downloadLoan(url: String, fileName: String, token: String, loan: ReadersLoan) = error("not placed here")
            override fun toSafeName(name: String) = name
            override suspend fun acknowledge(id: String) {}
            override suspend fun cancel(id: String) {}
            override fun peer(listener: ReadersRemote.Listener) = error("no transfer here")
        }
        // The client is built from the borrower's token with the counting HTTP client. The loan
        // memory starts with the book already held by the borrower, and the last callback does
        // nothing.
        val loans = LoanSyncManager(
            { ReadersClient(base, ann.client.token, counting) }, storage, this,
            LoanMemory(borrowed = listOf(BorrowedBook(offered.id, "", "Dune", "Bob"))), {},
        )
        loans.syncLoans()
        assertEquals(listOf("/v1/loans/${offered.id}/delivered"), told)
        // Known as delivered, the loan is not told again on the next syncs.
        loans.syncLoans()
        // After the first sync the loan carries a delivery time, which is what keeps the third
        // sync from reporting it again.
        assertNotNull(loans.findLoan(offered.id)?.deliveredAt)
        loans.syncLoans()
        assertEquals(1, told.size)
    }
}
