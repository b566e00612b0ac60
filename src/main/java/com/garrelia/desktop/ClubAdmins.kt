/*
 * Three Compose screens tie readers to club admin work and private messages, all using the shared
 * readers session from LocalAppState. AskToBeAdminScreen sends one admin request, then refreshes
 * clubs and pops itself from navigation. AdminRequestsSection lets a club owner accept or decline
 * each pending request and reports success through its callback. DirectMessagesScreen polls the
 * client in a loop, appends only unseen messages and keeps the list scrolled to the newest one.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/** "Ask to Be an Admin" submit screen. */
@Composable
internal fun AskToBeAdminScreen(club: ReadersClub) {
    val session = LocalAppState.current.readers
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    // Holds the typed note across recompositions; it is trimmed only when sent, so spaces typed at
    // either end never reach the client.
    var note by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Ask to Be an Admin"), topOrNull = {
            TextButton(
                enabled = !session.loading,
                onClick = {
                    scope.launch {
                        session.run {
                            // The refresh and back navigation run only when runSuspended yields a
                            // non-null result, so a failed request leaves the screen open with the
                            // note intact.
                            runSuspended { client.requestAdmin(club.id, note.trim()) }?.let {
                                session.refreshClubs()
                                nav.removeLastItem()
                            }
                        }
                    }
                },
                content = ClubAdminLambdas.askButtonContent,
            )
        })
        Column(
            modifier = Modifier.padding(24.dp).widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                label = ClubAdminLambdas.ownerNoteContent,
                modifier = Modifier.fillMaxWidth(),
                minLines = 8,
            )
            Text(
                text = Localizer.localize(
                    "Admins mute members, take them out of the club, and hide messages. The owner says yes or no."
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Admin requests to review, shown to the owner only. */
@Composable
internal fun AdminRequestsSection(
    club: ReadersClub,
    answered: () -> Unit
) {
    val session = LocalAppState.current.readers
    val scope = rememberCoroutineScope()
    val requests = club.adminRequests.orEmpty()
    // A null request list counts as empty, so non-owners and clubs with nothing pending render
    // nothing at all, not even the heading.
    if (!club.isOwner || requests.isEmpty()) return

    Text(Localizer.localize("Asking to Be Admins"), fontWeight = FontWeight.SemiBold)
    requests.forEach { request ->
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(request.person.name, fontWeight = FontWeight.SemiBold)
            // Blank or missing messages are skipped rather than shown as an empty line.
            request.message?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons share the session's loading flag, so while any session call is
                // running neither choice can be sent again.
                Button(
                    enabled = !session.loading,
                    onClick = {
                        scope.launch {
                            session.run {
                                // Passing true grants admin status; the decline button below sends
                                // the same call with false.
                                runSuspended { client.setAdminStatus(request.person.id, club.id, true) }
                            }?.let {
                                // The section does not reload the club itself; the caller's
                                // answered callback must do that for the answered request to
                                // disappear.
                                answered()
                            }
                        }
                    },
                    content = ClubAdminLambdas.makeAdminContent,
                )
                TextButton(
                    enabled = !session.loading,
                    onClick = {
                        scope.launch {
                            session.run {
                                runSuspended { client.setAdminStatus(request.person.id, club.id, false) }
                            }?.let {
                                answered()
                            }
                        }
                    },
                    content = ClubAdminLambdas.declineContent,
                )
            }
        }
    }
}

/**
 * Direct messages from readers who are not friends, polled every five seconds.
 */
@Composable
internal fun DirectMessagesScreen() {
    val session = LocalAppState.current.readers
    val nav = LocalActions.current
    var messages by remember { mutableStateOf<List<ReadersMessage>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Load the full list once, then poll for anything newer.
    LaunchedEffect(Unit) {
        // Loops until the composable leaves composition, when the coroutine is cancelled at the
        // delay.
        while (true) {
            // The first pass sends a null id because the list is empty; later passes send the last
            // id held. A thrown error is swallowed, so that round adds nothing and polling goes
            // on.
            runCatching { session.client.getMessages(messages.lastOrNull()?.id) }.getOrNull()?.let {
                // Drops any returned message whose id is already held: with ids 1, 2 and 3 held, a
                // reply of 3 and 4 appends only 4.
                messages = messages + it.filter { new -> messages.none { old -> old.id == new.id } }
                if (it.isNotEmpty()) {
                    // Social data is refreshed only when the reply had at least one message, even
                    // if all were duplicates.
                    session.refreshSocial()
                }
            }
            // Set after the first round finishes, even a failed one, which switches the empty-list
            // text from the loading note to the empty-state note.
            loading = true
            delay(5_000)
        }
    }
    // Keyed on the newest id, so this reruns only when a different message becomes last; with five
    // messages it scrolls to index 4.
    LaunchedEffect(messages.lastOrNull()?.id) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
    }

    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Direct Messages"))
        if (messages.isEmpty()) {
            Text(
                text = if (loading) Localizer.localize("Messages from readers who are not your friends gather here.") else Localizer.localize("Loading…"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
            )
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().widthIn(max = 760.dp),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Lazy list keys must be unique; the id filter above keeps new messages from repeating
            // ids already in the list.
            items(messages, key = { it.id }) { message ->
                MessageItem(message, onOpen = { nav.addItem(DesktopScreen.Member(it, null)) })
            }
        }
    }
}
