/*
 * Holds a QuizSession so that runSuspend can call its endPlay.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.QuizSession
import kotlinx.coroutines.CoroutineScope

class ReaderPauseCoroutine(private val session: QuizSession) { suspend fun runSuspend(scope: CoroutineScope) { session.endPlay() } }
