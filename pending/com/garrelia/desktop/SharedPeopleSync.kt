package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.SharedLink
import com.garrelia.core.readers.SharedPerson
import kotlinx.coroutines.CoroutineScope

private class SharedPeopleSync(
    val link: SharedLink?,
    val controller: SharedLinkController,
    val bookRecord: BookRecord,
    val personAccess: MutableState<Map<Int, String>>,
    val pendingPair: MutableState<Pair<Int, String>?>,
    val session: ReadersSession,
    val peopleState: MutableState<List<SharedPerson>?>,
    val messageState: MutableState<String?>,
    val loadingState: MutableState<Boolean>
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // With no link, the edit goes through editPdfPages with the pending pair. Otherwise people
        // are set on the server and the returned list replaces peopleState.
        val message = if (link == null) {
            controller.editPdfPages(bookRecord, personAccess.value.toList(), pendingPair.value)
        } else {
            runCatching {
                val people = com.garrelia.core.readers.setPeople(session.client, link.docId, personAccess.value.toList())
                peopleState.value = people
            }.exceptionOrNull()?.message
        }
        messageState.value = message
        // A null message means success. Only then is the access map cleared, so a failed edit
        // keeps its entries for another try.
        if (messageState.value == null) personAccess.value = emptyMap()
        loadingState.value = false
    }
}
