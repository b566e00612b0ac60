/*
 * Tracks outgoing messages from enqueue to a final state and runs each send as a coroutine in the
 * given scope. Every change to the message list and the per-id maps happens under one lock. The
 * onChanged callback and any completion callback run only after that lock is released. A send
 * reports progress while in Sending, moves to Sent on a reply, is removed on a null result, and
 * becomes Failed on an exception. Failed entries keep their send lambda so retry can run it again.
 * Sent entries stay listed until takeReplies removes them.
 */
package com.garrelia.core.readers

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Active (not-yet-removed) outgoing messages are owned here until sent, failed, or cancelled. */
class MessageQueue(
  private val scope: CoroutineScope,
  private val onChanged: () -> Unit,
) {

  private val lock = Any()
  /**
   * Replaced with a new list on each change rather than mutated, so the list that messages()
   * returns does not change afterwards.
   */
  private var messages: List<OutgoingMessage> = emptyList()

  fun messages(): List<OutgoingMessage> = synchronized(lock) { messages }
  private var nextId = 1L
  /**
   * Kept after a failure so retry can run the same lambda again; removed on a reply, on cancel or
   * by clearAll.
   */
  private val pendingSends = mutableMapOf<Long, (suspend ((Double) -> Unit) -> ReadersMessage?)>()
  private val completions = mutableMapOf<Long, () -> Unit>()
  private val jobs = mutableMapOf<Long, Job>()
  /**
   * Holds the last job launched for a text send to each target; entries are overwritten by the
   * next text send, not removed when a job ends.
   */
  private val jobsByChat = mutableMapOf<MessageTarget, Job>()

  fun enqueue(
    content: OutgoingMessage.MessageContent,
    target: MessageTarget,
    completion: (() -> Unit)? = null,
    send: suspend ((Double) -> Unit) -> ReadersMessage?,
  ): Long {
    val id = synchronized(lock) {
      val value = nextId++
      messages = messages + OutgoingMessage(
        id = value,
        chat = target,
        preview = content,
        state = OutgoingMessage.SendState.Sending(),
      )
      pendingSends[value] = send
      if (completion != null) completions[value] = completion
      value
    }
    // The entry and its send lambda are stored before this call, because launchSend looks both up
    // by id and returns early if either is missing.
    launchSend(id)
    onChanged(); return id
  }

  fun getMessagesFor(target: MessageTarget): List<OutgoingMessage> =
    messages().filter { it.chat == target }

  /**
   * Does nothing if the id is unknown or its lambda was already removed; otherwise the state goes
   * back to Sending and a new job starts.
   */
  fun retry(id: Long) {
    launchSend(id)
    onChanged()
  }

  fun cancel(id: Long) {
    val completion = synchronized(lock) {
      messages = messages.filter { it.id != id }
      pendingSends.remove(id)
      jobs.remove(id)?.cancel()
      completions.remove(id)
    }
    completion?.invoke()
    onChanged()
  }

  /**
   * Returns and removes every finished successful reply for one target in queue order.
   */
  fun takeReplies(target: MessageTarget): List<ReadersMessage> {
    val replies = synchronized(lock) {
      val matches = messages.filter { it.chat == target && it.isSent }
      if (matches.isNotEmpty()) messages = messages - matches.toSet()
      matches
    }
    if (replies.isNotEmpty()) onChanged()
    return replies.mapNotNull { (it.state as? OutgoingMessage.SendState.Sent)?.message }
  }

  fun clearAll() {
    val callbacks = synchronized(lock) {
      val value = completions.values.toList()
      messages = emptyList()
      pendingSends.clear()
      completions.clear()
      jobs.values.forEach { it.cancel() }
      jobs.clear(); jobsByChat.clear()
      value
    }
    callbacks.forEach { it() }
    onChanged()
  }

  private fun updateProgress(progress: Double, id: Long) {
    synchronized(lock) {
      // Progress that arrives after the entry has failed, been sent or been removed is dropped, so
      // it cannot overwrite that state.
      if (messages.firstOrNull { it.id == id }?.state !is OutgoingMessage.SendState.Sending) return
      messages = messages.map {
        if (it.id == id) it.copy(state = OutgoingMessage.SendState.Sending(progress)) else it
      }
    }
    onChanged()
  }

  private fun markReplied(id: Long, message: ReadersMessage) {
    val completion = synchronized(lock) {
      messages = messages.map {
        if (it.id == id) it.copy(state = OutgoingMessage.SendState.Sent(message)) else it
      }
      // With the lambda gone, a later retry on a sent entry finds nothing and returns.
      pendingSends.remove(id);
      completions.remove(id)
    }
    completion?.invoke()
    onChanged()
  }

  private fun markFailed(id: Long, reason: String) {
    synchronized(lock) {
      messages = messages.map {
        if (it.id == id) it.copy(state = OutgoingMessage.SendState.Failed(reason)) else it
      }
    }
    onChanged()
  }

  private fun launchSend(id: Long) {
    val job = synchronized(lock) {
      val message = messages.firstOrNull { it.id == id } ?: return
      val send = pendingSends[id] ?: return
      messages = messages.map {
        if (it.id == id) it.copy(state = OutgoingMessage.SendState.Sending()) else it
      }
      // Text messages to the same chat are sent one after another.
      val serialize = message.preview is OutgoingMessage.MessageContent.Words
      // Other content gets no predecessor and runs at once; a text send waits for the previous
      // text job to the same chat, whether that job finished, failed or was cancelled.
      val previous = if (serialize) jobsByChat[message.chat] else null
      // The lazy start lets the job be recorded in jobs and jobsByChat under the lock before it
      // can run; start is called only after the lock is released.
      scope.launch(start = CoroutineStart.LAZY) {
        previous?.join()
        try {
          val result = send { progress -> updateProgress(progress, id) }
          // A null result is handled like a cancel, so the entry is removed and its completion
          // runs.
          if (result != null) markReplied(id, result) else cancel(id)
        } catch (error: CancellationException) {
          // Rethrown so that coroutine cancellation is not recorded as a failed send.
          throw error
        } catch (error: Exception) {
          // The reason is the exception's message, else its class's simple name, else a fixed
          // text.
          markFailed(id, error.message ?: error::class.simpleName ?: "It could not be sent.")
        }
      }.also {
        jobs[id] = it
        if (serialize) jobsByChat[message.chat] = it
      }
    }
    job.start()
  }
}
