/*
 * Raises the session's progress to fraction, capped at 1.0 and never lowered, while holding the
 * session's lock. It calls notifyChanged only after the lock is released, and a null progress
 * skips both steps.
 */
package com.garrelia.core.readers

import kotlinx.coroutines.CoroutineScope

class ProgressClamper(private val session: QuizSession, private val fraction: Double) {
    suspend fun runClamp(scope: CoroutineScope) {
        synchronized(session) {
            val p = session.progress ?: return
            session.reportProgress(maxOf(p, minOf(fraction, 1.0)))
        }
        session.notifyChanged()
    }
}
