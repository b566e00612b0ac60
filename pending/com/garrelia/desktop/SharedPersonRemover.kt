package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.SharedLink
import com.garrelia.core.readers.SharedPerson
import kotlinx.coroutines.CoroutineScope

private class SharedPersonRemover(
    val controller: SharedLinkController,
    val link: SharedLink,
    val person: SharedPerson,
    val library: LibraryController,
    val peopleState: MutableState<List<SharedPerson>?>
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // A non-null result is an error message.
        val error = controller.readerHost.closePage(link.docId, person.person.id)
        // The person is dropped locally by id only on success. A null list stays null.
        if (error != null) library.statusMessage = error else peopleState.value = peopleState.value?.filter { shared ->
            shared.person.id != person.person.id
        }
    }
}
