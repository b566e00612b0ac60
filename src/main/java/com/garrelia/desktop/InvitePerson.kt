package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ClubAdminApi
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersPerson

suspend fun InvitePerson(
    session: ReadersSession,
    person: ReadersPerson,
    club: ReadersClub,
    invitedState: MutableState<Set<Int>>,
    // What the invited set holds: the person's id (one set a club), or the club's (one set a person).
    invitedId: Int = person.id,
) {
    val succeeded =
        session.runSuspended {
            ClubAdminApi.inviteUser(session.client, person.id, club.id)
        }
    // A null result leaves both the invited set and the message unchanged.
    if (succeeded != null) {
        // Assigning a new set rather than mutating it lets state observers see the change.
        invitedState.value = invitedState.value + invitedId
        session.statusMessage = (
            Localizer.localize("Invited %1\$@ to “%2\$@”.", person.name, club.name)
        )
    }
}
