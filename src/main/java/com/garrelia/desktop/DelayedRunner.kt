/*
 * Suspends the calling coroutine for the given milliseconds through delay.
 */
package com.garrelia.desktop

import kotlinx.coroutines.delay

object DelayedRunner {
    suspend fun runDelayed(delayMillis: Long): Unit = delay(delayMillis)
}
