/*
 * Holds a QuizSession so that runSuspend can call its loadOffer.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.QuizSession
import kotlinx.coroutines.CoroutineScope

class ReaderStopCoroutine(private val session: QuizSession) { suspend fun runSuspend(scope: CoroutineScope) { session.loadOffer() } }
