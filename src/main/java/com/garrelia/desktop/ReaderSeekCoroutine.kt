/*
 * Holds a QuizSession and an index that runSuspend passes to submitAnswer.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.QuizSession
import kotlinx.coroutines.CoroutineScope

class ReaderSeekCoroutine(private val session: QuizSession, private val index: Int) { suspend fun runSuspend(scope: CoroutineScope) { session.submitAnswer(index) } }
