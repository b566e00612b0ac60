/*
 * Tests MessageQueue. It takes each outgoing message together with a send block, runs the send in
 * the given scope, keeps a SendState for each message and calls its change callback. The answers
 * from finished sends wait until takeReplies collects them for a chat. enqueue returns an id,
 * which retry and cancel use to find the message again.
 */
package com.garrelia.core.readers

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The outgoing message queue: sending, failing and retrying, and the order within a chat. */
class MessageQueueTest {
    // Unconfined runs each send at once, up to its first suspension, so the test can follow it step by step.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val chat = MessageTarget.Friend(7)
    private var changes = 0
    /**
     * The lambda runs whenever the queue changes, and counting the calls shows the queue reported
     * a change.
     */
    private val queue = MessageQueue(scope) { changes++ }

    private fun words(text: String) = OutgoingMessage.MessageContent.Words(text)

    @Test
    fun `a sent message is handed back once and its completion runs`() {
        var completed = false
        // The trailing lambda is the send itself. On the unconfined dispatcher it runs before
        // enqueue returns, so completed is already set on the next line.
        queue.enqueue(words("hello"), chat, completion = { completed = true }) { ReadersMessage(id = 41, mine = true, text = "hello") }
        assertTrue(completed)
        // Until its reply is taken, the sent message stays listed in the Sent state.
        assertIs<OutgoingMessage.SendState.Sent>(queue.getMessagesFor(chat).single().state)
        assertEquals(listOf(41), queue.takeReplies(chat).map { it.id })
        // Taken replies leave the queue.
        assertEquals(emptyList(), queue.takeReplies(chat))
        assertEquals(emptyList(), queue.getMessagesFor(chat))
        assertTrue(changes > 0)
    }

    @Test
    fun `a failed send keeps its reason and can be retried`() {
        var attempts = 0
        var completed = false
        // The first attempt throws and the second answers, so one retry is enough to get the
        // message through.
        val id = queue.enqueue(words("hi"), chat, completion = { completed = true }) {
            attempts++
            if (attempts == 1) throw IllegalStateException("No connection.") else ReadersMessage(id = 5, mine = true)
        }
        val failed = queue.messages().single { it.id == id }
        // The exception's message becomes the failureReason.
        assertEquals("No connection.", failed.failureReason)
        // The completion waits for a send that works.
        assertFalse(completed)
        // retry runs the same send block again, and this time it succeeds.
        queue.retry(id)
        assertEquals(2, attempts)
        assertTrue(completed)
        assertEquals(listOf(5), queue.takeReplies(chat).map { it.id })
    }

    @Test
    fun `a send that answers nothing is dropped like a cancel`() {
        var completed = false
        // A null answer ends the send without a reply. The completion still runs, and the message
        // leaves the queue.
        queue.enqueue(words("gone"), chat, completion = { completed = true }) { null }
        assertTrue(completed)
        assertEquals(emptyList(), queue.messages())
    }

    @Test
    fun `a message cancelled while it is being sent is not sent`() {
        val answer = CompletableDeferred<ReadersMessage>()
        var sent = false
        // The send suspends on answer, so the cancel arrives while the send is in flight.
        val id = queue.enqueue(words("oops"), chat) { answer.await().also { sent = true } }
        queue.cancel(id)
        // Completing the answer after the cancel must not resume the send block, so sent stays
        // false.
        answer.complete(ReadersMessage(id = 9))
        assertFalse(sent)
        assertEquals(emptyList(), queue.messages())
    }

    @Test
    fun `texts to one chat go out in order while other chats do not wait`() {
        val firstAnswer = CompletableDeferred<ReadersMessage>()
        val started = mutableListOf<String>()
        // The first text's send is held on firstAnswer, so the second text to the same chat cannot
        // start yet. The club's text runs at once.
        queue.enqueue(words("one"), chat) { started += "one"; firstAnswer.await() }
        queue.enqueue(words("two"), chat) { started += "two"; ReadersMessage(id = 2) }
        queue.enqueue(words("elsewhere"), MessageTarget.Club(3)) { started += "club"; ReadersMessage(id = 3) }
        // The second text to the same chat waits for the first; the club's does not.
        assertEquals(listOf("one", "club"), started)
        firstAnswer.complete(ReadersMessage(id = 1))
        assertEquals(listOf("one", "club", "two"), started)
        // The replies come back in the chat's order, 1 then 2.
        assertEquals(listOf(1, 2), queue.takeReplies(chat).map { it.id })
    }
}
