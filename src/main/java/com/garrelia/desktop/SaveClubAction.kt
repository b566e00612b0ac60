package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ClubAdminApi

/**
 * Creates a club from the form fields via [ClubAdminApi.createClub]. On success the club
 * list is refreshed and [onDone] is called; [savingState] is cleared either way.
 */
suspend fun SaveClubAction(
    session: ReadersSession,
    onDone: () -> Unit,
    nameState: MutableState<String>,
    pathState: MutableState<String>,
    firstFlagState: MutableState<Boolean>,
    secondFlagState: MutableState<Boolean>,
    labelState: MutableState<String>,
    savingState: MutableState<Boolean>,
) {
    // A null result means the call did not succeed.
    val created =
        session.runSuspended {
            // Only the name is trimmed here; the about text is sent as typed, and the owner is
            // trimmed by the call.
            ClubAdminApi.createClub(
                client = session.client,
                name = nameState.value.trim(),
                about = pathState.value,
                isOpen = firstFlagState.value,
                isListed = secondFlagState.value,
                owner = labelState.value,
            )
        }
    // On failure the form stays as it is: no refresh, no onDone, only the saving flag is cleared.
    if (created == null) {
        savingState.value = false
        return
    }
    // Refresh the club list, then hand off to the caller.
    session.refreshClubs()
    onDone()
    // Cleared only after the refresh and onDone have both finished.
    savingState.value = false
}
