/*
 * Builds a deferred suspend action that lists clubs for the query state's trimmed value, read at
 * call time, and returns a nullable list.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ClubAdminApi

internal fun TrimmedQueryLambda(session: ReadersSession, queryState: MutableState<String>): suspend () -> List<ReadersClub>? {
    suspend fun startWith(): List<ReadersClub>? = ClubAdminApi.listClubs(session.client, query = queryState.value.trim())
    return ::startWith
}
