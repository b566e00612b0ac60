/*
 * Creates a poll with the session's client and the stored index, question text, options, flag and
 * limit. It returns the message that the poll call produces.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.PollApi
import com.garrelia.core.readers.ReadersMessage

class PollAskLambda(private val session: ReadersSession, private val index: Int, private val text: String, private val options: List<String>, private val flag: Boolean, private val limit: Int?) {
    suspend fun runSuspend(progress: (Double) -> Unit): ReadersMessage =
        PollApi.createPoll(session.client, index, text, options, flag, limit).message
}
