/*
 * Holds a QuizSession so that runSuspend can call its downloadPacks.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.QuizSession
import kotlinx.coroutines.CoroutineScope

class ReaderStartCoroutine(private val session: QuizSession) { suspend fun runSuspend(scope: CoroutineScope) { session.downloadPacks() } }
