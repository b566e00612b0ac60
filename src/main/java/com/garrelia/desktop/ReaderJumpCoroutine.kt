/*
 * Holds a QuizSession and an index; runSuspend calls startQuiz with that index.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.QuizSession
import kotlinx.coroutines.CoroutineScope

class ReaderJumpCoroutine(private val session: QuizSession, private val index: Int) { suspend fun runSuspend(scope: CoroutineScope) { session.startQuiz(index) } }
