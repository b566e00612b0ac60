package com.garrelia.core.search

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

// Any failure of the index call counts as true.
internal class BooleanCoroutineLambda(private val index: SearchIndex) {
    suspend fun invokeWith(scope: CoroutineScope): Boolean =
        try {
            index.trimRedundantText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            true
        }
}
