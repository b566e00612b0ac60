/*
 * When invoked, hands the input state's current text to the session's confirmAddress.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SubmitCoroutine(
    private val session: ReadersSession,
    private val input: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        session.confirmAddress(input.value)
    }
}
