/*
 * Runs a progress-reporting suspend block that yields one message, and clears the session's
 * pending state when the block fails as unauthorized.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.ReadersMessage

private class ProgressReadLambda(
    private val block: suspend ((Double) -> Unit) -> ReadersMessage,
    private val session: ReadersSession,
) {
    suspend fun runWith(argument: (Double) -> Unit): ReadersMessage {
        try {
            return block(argument)
        } catch (expected: ApiException) {
            if (expected.isUnauthorized) {
                session.clearPendingState()
            }
            // The exception is rethrown in every case, so callers still see the failure after any
            // cleanup.
            throw expected
        }
    }
}
