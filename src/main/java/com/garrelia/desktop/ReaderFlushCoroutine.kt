/*
 * Holds a QuizSession so that runSuspend can call its advanceRound from a coroutine.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.QuizSession
import kotlinx.coroutines.CoroutineScope

class ReaderFlushCoroutine(private val session: QuizSession) { suspend fun runSuspend(scope: CoroutineScope) { session.advanceRound() } }
