/*
 * Suspends each caller until the wrapped deferred completes, then returns its string or rethrows
 * its failure.
 */
package com.garrelia.desktop

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

class DeferredAwaitOne(private val state: CompletableDeferred<String>) {
    suspend fun awaitDeferred(scope: CoroutineScope): String = state.await()
}
