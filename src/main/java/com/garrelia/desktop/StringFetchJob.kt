package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend job that returns the result of the given fetch function.
 */
internal class StringFetchJob(private val fetch: () -> String) {
    /**
     * Calls fetch directly on the caller's coroutine, so its exceptions propagate unchanged.
     */
    suspend fun runSuspend(scope: CoroutineScope): String = fetch()
}
