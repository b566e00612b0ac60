package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.SharedLink
import com.garrelia.core.readers.SharedPerson
import kotlinx.coroutines.CoroutineScope

private class SharedPeopleLoader(
    val session: ReadersSession,
    val link: SharedLink,
    val person: SharedPerson,
    val role: String,
    val peopleState: MutableState<List<SharedPerson>?>,
    val library: LibraryController
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // On success the returned list replaces the people list. A failure leaves that list
        // unchanged and shows the error's message as the status.
        runCatching {
            com.garrelia.core.readers.updatePersonRole(session.client, link.docId, person.person.id, role)
        }
            .onSuccess { peopleState.value = it }
            .onFailure { library.statusMessage = it.message }
    }
}
