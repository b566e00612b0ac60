/*
 * Runs the rejecting action from DisableLoadLambda through session.runSuspended, then launches a
 * reload of the club list for the current title.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersClub
import kotlinx.coroutines.CoroutineScope

internal class DisableLoadScope(
    private val session: ReadersSession,
    private val club: ReadersClub,
    private val scope: CoroutineScope,
    private val titleState: MutableState<String>,
    private val clubsState: MutableState<List<ReadersClub>>,
) {
    suspend fun startWith(coroutineScope: CoroutineScope) {
        session.runSuspended(DisableLoadLambda(this.session, this.club))
            ?: return
        scope.loadInScope(session, titleState, clubsState)
    }
}
