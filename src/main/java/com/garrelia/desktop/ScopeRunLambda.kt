package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

/** Runs [block] on a coroutine scope; the scope itself is not passed on. */
private class ScopeRunLambda(
    private val block: suspend () -> Any?,
) {
    /**
     * Exceptions from block propagate; its result, null included, returns as is.
     */
    suspend fun runInScope(scope: CoroutineScope): Any? = block()
}
