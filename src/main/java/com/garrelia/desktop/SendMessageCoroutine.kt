/*
 * Sends a report on a message through the session while driving the dialog's Compose state flags.
 * Busy is set first. If the send fails, only busy is cleared. After a success, the person may be
 * blocked, then done is set before busy clears.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState

import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReportReason

suspend fun sendMessageFlow(
    session: ReadersSession,
    message: ReadersMessage,
    person: ReadersPerson,
    reason: ReportReason,
    busy: MutableState<Boolean>,
    text: MutableState<String>,
    blocked: MutableState<Boolean>,
    done: MutableState<Boolean>,
) {
    ReadersFooter.setBusy(busy, true)
    if (!session.sendMessage(
                message,
                person,
                reason,
                ReadersFooter.readText(text),
            )
    ) {
        // A failed send leaves done and blocked untouched, and only busy is reset.
        ReadersFooter.setBusy(busy, false)
        return
    }
    // Blocking happens only after a successful send and only when the blocked flag is true. The
    // result of that call is ignored.
    if (ReadersFooter.readFlag(blocked)) {
        session.setPersonBlocked(person, blocked = true)
    }
    // Done is set before busy clears, so after success there is no moment showing neither busy nor
    // done.
    ReadersFooter.setDone(done, true)
    ReadersFooter.setBusy(busy, false)
}

/** The states of the footer of the report dialog: sending, the words, blocking and done. */
internal object ReadersFooter {
    fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
        state.value = busy
    }

    fun readText(state: MutableState<String>): String = state.value

    fun readFlag(state: MutableState<Boolean>): Boolean = state.value

    fun setDone(state: MutableState<Boolean>, done: Boolean) {
        state.value = done
    }
}
