/*
 * Builds a deferred suspend action that calls addMember with the query, the title state's value
 * and the club id.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ClubAdminApi

internal fun SearchQueryLambda(session: ReadersSession, query: String, club: ReadersClub, titleState: MutableState<String>): suspend () -> Unit {
    suspend fun startWith() {
        // The title is read when the action runs, not when it is built.
        ClubAdminApi.addMember(session.client,
            query,
            titleState.value,
            club.id,
        )
    }
    return ::startWith
}
