/*
 * Runs the member-adding action through the session. A null result returns early; otherwise the
 * input state is cleared and then onDone is called.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersClub
import kotlinx.coroutines.CoroutineScope

internal class SearchQueryScope(
    private val session: ReadersSession,
    private val onDone: () -> Unit,
    private val query: String,
    private val club: ReadersClub,
    private val titleState: MutableState<String>,
    private val inputState: MutableState<String>,
) {
    suspend fun startWith(coroutineScope: CoroutineScope) {
        session.runSuspended(SearchQueryLambda(this.session, this.query, this.club, this.titleState))
            ?: return
        // Clearing comes before onDone, so the callback already sees an empty input.
        inputState.value = ""
        onDone()
    }
}
