/*
 * Wraps a plain callback as a suspending CoroutineScope extension that calls it once.
 */
package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

internal class InvokeCallbackCoroutine(private val callback: () -> Unit) {
    suspend fun CoroutineScope.runSuspend() {
        callback()
    }
}
