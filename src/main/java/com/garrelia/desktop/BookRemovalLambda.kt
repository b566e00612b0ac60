/*
 * Removes a person from a club through the session client and reports the result as a status
 * message. After a successful removal it reloads the club and writes it into the shared Compose
 * state.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

/**
 * If the removal fails, only the exception's message is shown and the reload is skipped. If the
 * reload fails, the current state value is kept rather than cleared.
 */
class BookRemovalLambda(
    private val session: ReadersSession,
    private val person: ReadersPerson,
    private val club: ReadersClub,
    private val controller: LibraryController,
    private val name: String,
    private val state: MutableState<ReadersClub?>,
) { suspend fun runSuspend(scope: CoroutineScope) { val removal = runCatching { session.client.removeMember(person.id, club.id) }; if (removal.isFailure) { controller.setStatusMessage(removal.exceptionOrNull()?.message); return }; controller.setStatusMessage(Localizer.localize("%1\$@ was taken out of “%2\$@”.", person.name, name)); val fetched = runCatching { session.client.getClub(club.id) }; val resolved = fetched.getOrNull() ?: state.value; state.value = resolved } }
