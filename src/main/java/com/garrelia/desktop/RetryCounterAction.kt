/*
 * Suspend action that creates a shelf for an account and bumps a counter state on success.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RetryCounterAction(
    private val library: LibraryController,
    private val name: String,
    private val accountId: String,
    private val counter: MutableState<Int>,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            library.createShelf(name, accountId)
            // Skipped if creation throws, so the counter changes only per created shelf.
            counter.value = counter.value + 1
        } catch (e: Exception) {
            error.value = errorMessage(e)
        }
    }
}
