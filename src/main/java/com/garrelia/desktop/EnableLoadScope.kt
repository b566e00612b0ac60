/*
 * Runs the approving action from EnableLoadLambda through the session and, on a non-null result,
 * reloads the club list. Also defines loadInScope, which DisableLoadScope uses too, to fetch clubs
 * matching the trimmed title into clubsState.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ClubAdminApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EnableLoadScope(
    private val session: ReadersSession,
    private val club: ReadersClub,
    private val scope: CoroutineScope,
    private val titleState: MutableState<String>,
    private val clubsState: MutableState<List<ReadersClub>>,
) {
    suspend fun startWith(coroutineScope: CoroutineScope) {
        session.runSuspended(EnableLoadLambda(this.session, this.club))
            ?: return
        // The reload is launched in the stored scope rather than the parameter, so startWith
        // returns before the list arrives.
        scope.loadInScope(session, titleState, clubsState)
    }
}

/** Lists again the clubs whose name matches [titleState] into [clubsState] (the administrators' club list). */
internal fun CoroutineScope.loadInScope(
    session: ReadersSession,
    titleState: MutableState<String>,
    clubsState: MutableState<List<ReadersClub>>,
) {
    // The title is read when the launched coroutine runs, so "  Poe " queries "Poe". A null result
    // leaves clubsState unchanged.
    launch { session.runSuspended { ClubAdminApi.listClubs(session.client, titleState.value.trim()) }?.let { clubsState.value = it } }
}
