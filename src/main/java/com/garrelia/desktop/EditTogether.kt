/*
 * Builds the desktop Compose UI for editing a document together: a dialog that shares a book with
 * friends or one club and manages who has it, a list of documents shared for editing, and a screen
 * for one such document. Composables read from LibraryController and its SharedLinkController,
 * keep the user's choices in remembered MutableState values, and pass those values down to child
 * composables. Each server call is handed to a small runner class whose runSuspend is launched in
 * a coroutine scope. Those runners write results back into the same MutableState values, or set
 * the library's statusMessage on failure, and that drives recomposition. On the document screen, a
 * PDF can also be received straight from its owner through a DirectTransfer, whose onChanged
 * callback copies each connection state into Compose state until the file is done and loaded.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.DirectTransfer
import com.garrelia.core.readers.SharedDoc
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.garrelia.core.readers.SharedLink
import com.garrelia.core.readers.SharedPerson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.AccentInsensitiveMatcher
import com.garrelia.core.readers.getShare
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import com.garrelia.core.readers.ReadersPerson
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.localization.Localizer.localize as localized
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.garrelia.core.model.BookFormat
import java.io.File
import java.util.Locale

/**
 * Shows a button that starts receiving the document from its owner, then the transfer's progress.
 * The transfer object and its last connection state are held separately, and the state is what
 * picks the branch. The index argument is passed on as the peer id of the sender.
 */
@Composable
private fun ReceiveFromOwner(controller: LibraryController, doc: SharedDoc, index: Int, ownerName: String) {
    val links = controller.sharedLinks
    // Holds the running transfer so it can be stopped on dispose or restarted after a failure. It
    // is null until the button is pressed, and stays null when receiveFile returns none.
    val transfer = remember { mutableStateOf<DirectTransfer?>(null) }
    val state = remember { mutableStateOf<DirectTransfer.ConnectionState?>(null) }
    // Stop any running transfer when this leaves the composition.
    DisposableEffect(Unit) { onDispose { transfer.value?.stop() } }
    val current = readTransferState(state)
    when (current) {
        // No state yet means nothing has started, or receiveFile gave no transfer, so the button
        // is offered again.
        null -> Button({ beginArrival(doc, links, index, state, controller, transfer) }) { receiveFromOwnerLabel(ownerName, this) }
        DirectTransfer.ConnectionState.Waiting -> Text(text= Localizer.localize(key="Waiting for them to have it open…"))
        DirectTransfer.ConnectionState.Connecting -> Text(text= Localizer.localize(key="Connecting…"))
        is DirectTransfer.ConnectionState.Moving -> Column { Text(Localizer.localize("Coming…")); LinearProgressIndicator(progress={transferProgress(current)}) }
        DirectTransfer.ConnectionState.Done -> Text(text= Localizer.localize(key="It has come."))
        is DirectTransfer.ConnectionState.Failed -> Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(current.why, color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { cancelTransfer(transfer) }) { Text(text= Localizer.localize(key="Try again")) }
        }
    }
    // Shown under every state; the owner's name fills both placeholders.
    Text(Localizer.localize("It comes straight from %1\$@'s device to yours while both of you have it open (%2\$@ in the reader); the server never has it.", ownerName, ownerName),
        style = MaterialTheme.typography.bodySmall)
}

// Cells of the EditTogether dialog for one person on a shared link: the name, the page
// the person is reading, and the access label with its menu of edit and view actions.
@Composable
private fun PersonNameCell(person: SharedPerson) {
    ReaderName(person.person.name)
}

@Composable
private fun PersonPageCell(person: SharedPerson, linkController: SharedLinkController, link: SharedLink) {
    val location = person.page
    if (location != null) {
        // Page indices are zero-based; missing ones show as the first page.
        val page = linkController.readerHost.pageIndexFor(link.doc, location)
        // For example, a page index of 4 shows as Page 5, and a null index shows as Page 1.
        Text(Localizer.localize("Page %1\$@", (page ?: 0) + 1))
    }
}

/**
 * Shows a person's access. For the owner of an open link it is a menu button offering Can Edit,
 * Can Look and removal. Each choice launches a runner that updates the shown people or reports an
 * error in the status message.
 */
@Composable
private fun PersonRow(
    link: SharedLink, person: SharedPerson, scope: CoroutineScope, session: ReadersSession,
    library: LibraryController, linkController: SharedLinkController, people: MutableState<List<SharedPerson>?>
) {
    // The owner can change the access of anyone else on a link that has not ended.
    if (link.role == "owner" && person.role != "owner" && !link.ended) {
        Box(contentAlignment = Alignment.TopStart) {
            // Remembered per row, so each person's menu opens on its own.
            var menuOpen by remember { mutableStateOf(false) }
            TextButton(onClick = { menuOpen = true }) { Text(permissionLabel(person.role)) }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                for (perm in listOf("edit", "view")) {
                    // Keyed on everything the handler captures, so a changed link, person or role
                    // gives a fresh lambda instead of one closing over old values.
                    val onPerm: () -> Unit = remember(scope, session, link, person, perm, library) {
                        {
                            // The menu closes before the request starts, so it does not stay open
                            // while the server answers.
                            menuOpen = false
                            // The server's list of people replaces the shown one.
                            scope.launch { SharedPeopleLoader(session, link, person, perm, people, library).runSuspend(this) }
                        }
                    }
                    DropdownMenuItem(
                        text = { Text(permissionLabel(perm)) },
                        onClick = onPerm
                    )
                }
                HorizontalDivider()
                // On success the remover drops the person from the shown list locally; on failure
                // the list stays as it is and the error goes to the status message.
                val onRemoveLambda: () -> Unit = remember(scope, linkController, link, person, library) {
                    {
                        menuOpen = false
                        scope.launch { SharedPersonRemover(linkController, link, person, library, people).runSuspend(this) }
                    }
                }
                DropdownMenuItem(
                    text = { Text("Remove") },
                    onClick = onRemoveLambda
                )
            }
        }
    } else {
        Text(permissionLabel(person.role))
    }
}

/**
 * Any role other than owner or edit, so view or any unknown string, shows as Can Look.
 */
private fun permissionLabel(level: String): String = when (level) {
    "owner" -> Localizer.localize("Owner")
    "edit" -> Localizer.localize("Can Edit")
    else -> Localizer.localize("Can Look")
}

/**
 * Builds the Edit Together dialog for one format of a book. It finds the shared link for that book
 * key and format, if any, loads the people on it, and filters friends and clubs for the body. The
 * ticked friends map, the pending club and the working flag live here, so the body that edits them
 * and the confirm button that sends them share one copy.
 */
@Composable
fun EditTogetherDialog(record: BookRecord, formatName: String, dismiss: () -> Unit) {
    val library = LocalAppState.current
    val session = library.navigationState
    val controller = library.sharedLinks
    val scope = rememberCoroutineScope()
    controller.pageCount
    val sharedLink = controller.readerHost.findLink(record.key, formatName)
    val people = remember { mutableStateOf<List<SharedPerson>?>(null) }
    // Maps friend id to chosen role, e.g. {7 to edit}. The checkboxes fill it, and it is cleared
    // after a successful send.
    val labels = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // The one chosen club, as its id and role. Because this is a single pair, choosing another
    // club replaces it.
    val pendingPair = remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Holds the error message from the last send, shown in red at the end of the body; it is null
    // after a success.
    val transfer = remember { mutableStateOf<String?>(null) }
    // Serves as the working flag. It is set when sending starts and cleared by SharedPeopleSync,
    // which keeps the confirm button disabled in between.
    val expanded = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    // Keyed on the link's doc, so it runs again only when the book becomes shared or the link
    // changes. With no link it only refreshes the social data. A failed load leaves people null,
    // which the body shows as an empty list.
    LaunchedEffect(sharedLink?.doc) {
        session.refreshSocial()
        val link = sharedLink ?: return@LaunchedEffect
        people.value = runCatching { getShare(session.client, link.doc).second }.getOrNull()
    }
    // Friends who do not hold the document yet and are either selected or match the search.
    val visiblePersons = session.friends?.friends?.filter { person ->
        val sharePeople = people.value
        // While people is still null, no friend counts as having the document, so every friend
        // passes this test.
        val notShared = sharePeople?.firstOrNull { it.person.id == person.id } == null
        // Ticked friends stay listed even when the search no longer matches them, so a choice does
        // not vanish while typing.
        notShared && (person.id in labels.value || AccentInsensitiveMatcher.matches(person.name, searchText.value))
    } ?: emptyList()

    // In the same way, the pending club stays listed whatever the search text is.
    val visibleClubs = session.clubs.filter { club ->
        val pair = pendingPair.value
        (pair != null && club.id == pair.first) || AccentInsensitiveMatcher.matches(club.name, searchText.value)
    }
    // The confirm slot holds the share or invite button, the dismiss slot holds the stop sharing
    // and done buttons, and the text slot holds the scrolling body.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { EditTogetherContent(session, sharedLink, scope, controller, record, expanded, labels, pendingPair, people, transfer) },
        dismissButton = { EditTogetherActions(sharedLink, scope, controller, library, dismiss) },
        title = EditTogetherSingletons.editTogetherLambda,
        text = { editTogetherContent(session, sharedLink, record, visiblePersons, visibleClubs, people, controller, scope, library, searchText, labels, pendingPair, transfer) },
    )
}

// Lists the shared documents that are still open for editing; clicking one opens it.
@Composable
fun SharedForEditing() {
    val library = LocalAppState.current
    val controller = library.linkController
    // Opening a document goes through the navigation.
    val navigator = LocalActions.current

    // Refresh and sync the shared docs from the reader host when the section is first shown.
    LaunchedEffect(Unit) {
        controller.readerHost.refreshDocs()
        controller.readerHost.syncAll()
    }
    // Read for its effect only; the value is not used.
    controller.pageCount
    // Only shared docs that have not ended.
    val openDocs = controller.readerHost.docs.filter { !it.hasEndedAt }
    // Nothing is shown when there are no open shared docs.
    if (openDocs.isEmpty()) return
    Text(
        Localizer.localize("Shared for Editing"),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
    )
    // Each open doc is a clickable row. A click adds that doc's SharedDocument screen to the
    // navigation by its id.
    openDocs.forEach { doc: SharedDoc ->
        ListItem(
            headlineContent = { sharedDocTitle(doc) },
            supportingContent = { sharedDocSubtitle(doc) },
            modifier = Modifier.clickable {
                dispatchOpenDoc(navigator, doc)
            },
        )
        HorizontalDivider()
    }
}

// Screen for a document shared for editing: shows its owner and the user's role, and offers
// to make a notebook, open the linked book or pick a matching local PDF.
@Composable
public fun SharedDocumentScreen(id: Int): Unit {
  val library: LibraryController = LocalAppState.current
  val readers: SharedLinkController = library.getSharedLinkController()
  val scope: CoroutineScope = rememberCoroutineScope()
  readers.pageCount
  // The doc is looked up by id among the reader host's current docs. Until it appears there, the
  // screen shows Loading.
  val doc: SharedDoc? = readers.readerHost.docs.firstOrNull(
      predicate = { it.id == id },
  )
  val records: MutableState<List<BookRecord>?> = remember { mutableStateOf<List<BookRecord>?>(null)
      } 
  val busy: MutableState<Boolean> = remember { mutableStateOf(false)
      } 
  // Keyed on the doc's fingerprint. Only PDF docs are matched against local records, so for other
  // kinds records stays null.
  LaunchedEffect(key1 = doc?.fingerprint) {
    if (doc != null && doc.kind == "pdf") {
      records.value = readers.findRecordsForDoc(doc)
    }
  }
  Column(modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    TopBar(title = doc?.title ?: Localizer.localize("Shared for Editing"))
    Column(modifier = Modifier.padding(horizontal = 24.dp
        ).widthIn(max = 720.dp
        ),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      if (doc == null) {
        Text(text = Localizer.localize("Loading…"))
      } else {
        Text(text = Localizer.localize("From %1\$@", doc.owner?.name ?: ""))
        Text(text = "${Localizer.localize("You")}: ${permissionLabel(doc.role ?: "view")}")
        // A link for this doc id means the doc is already tied to a local book, and that decides
        // the branch below.
        val link: SharedLink? = readers.readerHost.linksById[doc.id]
        // An unlinked notebook is made locally, and its button stays disabled while busy is set.
        if (doc.kind == "notebook" && link == null) {
          Text(text = Localizer.localize("A notebook of the same paper and pages is made in your Local Library, with everything written on it."))
          Button(onClick = { startLoadingDoc(scope, busy, readers, doc, library) },
            enabled = busy.value == false,
          ) { openingLabel(busy, this) }
        } else if (link != null) {
          // If the linked book key is not among the library's books, no button is shown.
          val record: BookRecord? = library.allBooks.firstOrNull(
              predicate = { it.key == link.bookId },
          )
          if (record != null) {
            Button(onClick = { refreshRecordSession(library, record) },
              content = EditTogetherSingletons.openLambda,
            )
          }
        } else if (records.value == null) {
          // Null records means the search for matching PDFs has not returned yet.
          Text(text = Localizer.localize("Looking at your PDFs…"))
        } else {
          Text(text = Localizer.localize("Use a Copy I Have"), fontWeight = FontWeight.SemiBold)
          // Non-null here, because the branch above handles null.
          val list: List<BookRecord> = records.value!!
          if (list.isEmpty()) {
            Text(text = Localizer.localize("No PDF on this device has the same pages."))
          }
          for (r: BookRecord in list) {
            // Each matching record is offered; picking one ties the doc to that record and opens
            // it.
            Button(onClick = { openFirstPdf(r, readers, doc, scope, library) },
            ) { recordTitleLabel(r, this) }
          }
        }
        // An unlinked PDF can also be fetched straight from its owner. A doc with no owner shows
        // no such option.
        if (doc.kind == "pdf" && link == null) {
          doc.owner?.let { owner: ReadersPerson ->
            ReceiveFromOwner(library, doc, owner.id, owner.name)
          }
        }
      }
    }
  }
}

// Confirm button of the dialog; shown only when the session allows sharing and
// the book is not yet shared or is shared by its owner.
@Composable
private fun EditTogetherContent(
    session: ReadersSession,
    existing: SharedLink?,
    scope: CoroutineScope,
    linkController: SharedLinkController,
    book: BookRecord,
    workingState: MutableState<Boolean>,
    bookLabelsState: MutableState<Map<Int, String>>,
    pendingEmailState: MutableState<Pair<Int, String>?>,
    sharePeopleState: MutableState<List<SharedPerson>?>,
    emailInputState: MutableState<String?>,
) {
    var working by workingState
    val bookLabels by bookLabelsState
    val pendingEmail by pendingEmailState
    // Only signed-in users get the button, and for a book that is already shared, only its owner
    // does.
    if (session.isSignedIn && (existing == null || existing.role == "owner")) {
        // The working flag is set before the launch, which disables the button against a second
        // send; SharedPeopleSync clears the flag when it is done.
        val doStart: () -> Unit = {
            working = true
            scope.launch { SharedPeopleSync(existing, linkController, book, bookLabelsState, pendingEmailState, session, sharePeopleState, emailInputState, workingState).runSuspend(this) }
        }
        // Enabled once at least one friend is ticked or a club is chosen, but not while a send is
        // running.
        Button(
            onClick = doStart,
            enabled = !working && (bookLabels.isNotEmpty() || pendingEmail != null),
            content = { ShareDialogTitle(existing) },
        )
    }
}

/**
 * Labels the button Share for Editing for a new share and Invite for an existing link.
 */
@Composable
private fun RowScope.ShareDialogTitle(existing: SharedLink?) = Text(
    text = if (existing == null) Localizer.localize("Share for Editing") else Localizer.localize("Invite"),
)

@Composable
private fun EditTogetherActions(
    existing: SharedLink?,
    scope: CoroutineScope,
    linkController: SharedLinkController,
    book: LibraryController,
    onDismiss: () -> Unit,
) {
    Row {
        // Stop Sharing or Leave appears only when the book already has a link.
        existing?.let { link ->
            val doStopShared: () -> Unit = {
                scope.launch {
                    // Owners revoke the link, the others leave it; the dialog closes either way.
                    SharedLinkOwnerFetch(link, linkController, onDismiss, book).runSuspend(this)
                }
            }
            TextButton(
                onClick = doStopShared,
                content = { StopSharingLabel(link) },
            )
        }
        // Done only dismisses the dialog and makes no server call.
        TextButton(
            onClick = onDismiss,
            content = EditTogetherSingletons.doneLambda,
        )
    }
}

/**
 * Red label: Stop Sharing for the owner, Leave for anyone else.
 */
@Composable
private fun RowScope.StopSharingLabel(link: SharedLink) = Text(
    text = if (link.role == "owner") Localizer.localize("Stop Sharing") else Localizer.localize("Leave"),
    color = MaterialTheme.colorScheme.error,
)

// Body of the Edit Together dialog: who has the book already, and the friends and clubs
// it can go to, with their checkboxes, the search field and the messages around them.

@Composable
private fun editTogetherContent (
    s: ReadersSession, link: SharedLink?, record: BookRecord,
    friends: List<ReadersPerson>, clubs: List<ReadersClub>, people: MutableState<List<SharedPerson>?>,
    controller: SharedLinkController, scope: CoroutineScope, library: LibraryController,
    search: MutableState<String>, access: MutableState<Map<Int, String>>,
    pending: MutableState<Pair<Int, String>?>, error: MutableState<String?>,
) {
    // Fixed size with its own scroll, so long lists of people, friends and clubs scroll inside the
    // dialog.
    Column(Modifier.width(460.dp).height(420.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // When signed out, only the sign-in message and the account control are shown; the early
        // return skips the rest of the column.
        if (!s.isSignedIn) {
            Text(localized("Sign in to your Calibre Reader account (Friends and Clubs) to edit this together with friends."))
            AccountEverywhere(Modifier.padding(top = 8.dp))
            return@Column
        }

        // A book that is shared already: the people who have it, and what this copy may do.
        if (link != null) {
            Text(record.title, fontWeight = FontWeight.SemiBold)
            // A null list, whether before loading or after a failed load, shows no rows.
            for (p in people.value ?: emptyList()) ListItem(
                headlineContent = { PersonNameCell(p) }, supportingContent = { PersonPageCell(p, controller, link) },
                trailingContent = { PersonRow(link, p, scope, s, library, controller, people) })
            // The view role gets the look-only note; owners and editors get the note on how edits
            // travel.
            Text(if (link.role == "view") localized("You can look at it; its owner lets you edit.")
                else localized("What you write and draw on its pages goes to the others a moment later; theirs comes while it is open."),
                style = MaterialTheme.typography.bodySmall)
        }

        // Starting or widening the sharing (owner only): friends, and at most one club.
        if (link == null || link.role == "owner") {
            val query = search.value
            // The remembered handler writes each keystroke into the search state, which refilters
            // friends and clubs in the dialog.
            OutlinedTextField(query, remember { { q: String ->
                setSearchText(search, q)
            } }, Modifier.fillMaxWidth(),
                placeholder = { renderSearchLabel(link, s) }, singleLine = true)

            Text(if (link == null) localized("Friends") else localized("Invite More"), Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleSmall)
            // With no friends to list, the message depends on the reason: a search that matched
            // nobody, no friends at all for a new share, or every friend already having the book.
            if (friends.none()) Text(if (query.isNotBlank()) localized("No friend\u2019s name has \u201c%1\$@\u201d in it.", query)
                else if (link == null) localized("No friends yet: ask someone to be friends under Friends and Clubs \u203a Friends.")
                else localized("Every friend has it already."),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            for (f in friends) {
                // The role chosen for this friend, or null when the friend is unticked.
                val t = access.value[f.id]

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticking adds the friend with edit; unticking removes the friend from the
                    // map.
                    Checkbox(checked = t != null, onCheckedChange = remember(f) {
                        { ticked: Boolean -> setPersonAccessFlag(f, access, ticked) }
                    })

                    ReaderName(name = f.name, modifier = Modifier.weight(1f))

                    // The role button appears only for a ticked friend, and each click flips the
                    // role.
                    if (t != null) TextButton(onClick = remember(f, t) {
                        { togglePersonAccess(f, t, access) }
                    }
                    ) { personAccessLabel(t, this) }
                }
            }

            // Clubs are offered only for a new share, and only when the user is in at least one
            // club.
            if (link == null && s.clubs.isNotEmpty()) {
                Text(localized("A Club"), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
                if (clubs.none()) Text(localized("No club\u2019s name has \u201c%1\$@\u201d in it.", query), color = MaterialTheme.colorScheme.onSurfaceVariant)
                for (c in clubs) {
                    // Non-null only for the club that is the pending choice.
                    val t = pending.value?.takeIf { p -> p.first == c.id }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = t != null, onCheckedChange = remember(c) {
                            { ticked: Boolean -> setClubAccessView(c, pending, ticked) }
                        })

                        Text(c.name, Modifier.weight(1f))

                        // Shown only for the chosen club, so toggleClubAccess and clubAccessLabel
                        // always find a pending pair.
                        if (t != null) TextButton(onClick = remember(c) {
                            { toggleClubAccess(c, pending) }
                        }
                        ) { clubAccessLabel(pending, this) }
                    }
                }

                Text(localized("One club at most: each of its members has it."), style = MaterialTheme.typography.bodySmall)
            }

            Text(localized("They need a PDF with the same pages (any copy of it)."), style = MaterialTheme.typography.bodySmall)

            // The last send's error, if any, closes the body.
            error.value?.let { err -> Text(err, color = MaterialTheme.colorScheme.error) }
        }
    }
}

private fun setSearchText(state: MutableState<String>, text: String) {
    state.value = text
}

@Composable
private fun renderSearchLabel(link: SharedLink?, session: ReadersSession) {
    Text(
        if (link == null && session.clubs.isNotEmpty()) Localizer.localize("Search Friends and Clubs")
        else Localizer.localize("Search Friends")
    )
}

/**
 * Ticking puts the friend in with edit, e.g. {} becomes {7 to edit}. Unticking removes the key,
 * and a key that is not present leaves the map unchanged.
 */
private fun setPersonAccessFlag(person: ReadersPerson, state: MutableState<Map<Int, String>>, checked: Boolean) {
    state.value = if (checked) state.value + (person.id to "edit") else state.value - person.id
}

/**
 * Flips the role: edit becomes view, and view or any other role becomes edit. The map is replaced
 * rather than changed, so Compose sees a new value.
 */
private fun togglePersonAccess(person: ReadersPerson, role: String, state: MutableState<Map<Int, String>>) {
    state.value = state.value + (person.id to if (role == "edit") "view" else "edit")
}

@Composable
private fun personAccessLabel(role: String, scope: RowScope) {
    Text(permissionLabel(role))
}

/**
 * A newly ticked club starts at view and replaces any other pending club; unticking clears the
 * choice.
 */
private fun setClubAccessView(club: ReadersClub, state: MutableState<Pair<Int, String>?>, checked: Boolean) {
    state.value = if (checked) club.id to "view" else null
}

/**
 * Requires a pending pair. It flips that pair's role between edit and view while keeping the club
 * id.
 */
private fun toggleClubAccess(club: ReadersClub, state: MutableState<Pair<Int, String>?>) {
    val clubId = club.id
    val pair = state.value
    state.value = clubId to if (pair!!.second == "edit") "view" else "edit"
}

@Composable
private fun clubAccessLabel(state: MutableState<Pair<Int, String>?>, scope: RowScope) {
    val pair = state.value
    Text(permissionLabel(pair!!.second))
}

/**
 * Adds the doc's screen to the navigation by id; SharedDocumentScreen looks the doc up again from
 * that id.
 */
private fun dispatchOpenDoc(navigation: NavigationState, doc: SharedDoc) {
    navigation.addItem(DesktopScreen.SharedDocument(doc.id))
}

@Composable
private fun sharedDocTitle(doc: SharedDoc) {
    Text(doc.title)
}

/**
 * Joins the parts with middle dots. For example, an edit-role notebook from a named owner reads
 * From name · Can Edit · Notebook. Without an owner name, the first part is left out.
 */
@Composable
private fun sharedDocSubtitle(doc: SharedDoc) {
    val person = doc.owner
    val name = person?.name
    val from = if (name != null) Localizer.localize("From %1\$@", name) + " · " else ""
    // A missing role is shown as view.
    val role = doc.role ?: "view"
    Text(from + permissionLabel(role) + (if (doc.kind == "notebook") " · " + Localizer.localize("Notebook") else ""))
}

private fun readRecords(state: MutableState<List<BookRecord>>): List<BookRecord> = state.value

private fun writeRecords(state: MutableState<List<BookRecord>>, list: List<BookRecord>) {
    state.value = list
}

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

/**
 * Marks the screen busy first, so the notebook button is disabled before the refresher runs; the
 * refresher is given the same busy state.
 */
private fun startLoadingDoc(scope: CoroutineScope, state: MutableState<Boolean>, sharing: SharedLinkController, doc: SharedDoc, library: LibraryController) {
    setActive(state, true)
    scope.launch { BookRecordRefresher(sharing, doc, library, state).runSuspend(this) }
}

@Composable
private fun openingLabel(state: MutableState<Boolean>, scope: RowScope) {
    Text(if (readBusyFlag(state)) Localizer.localize("Opening…") else Localizer.localize("Make the Notebook Here"))
}

/**
 * Opens the record without naming a file.
 */
private fun refreshRecordSession(library: LibraryController, record: BookRecord) {
    library.openBook(record)
}

/**
 * Ties the shared doc to this record's first PDF file and then opens that file. first throws when
 * the record holds no PDF, so only records that hold one may reach here.
 */
private fun openFirstPdf(record: BookRecord, sharing: SharedLinkController, doc: SharedDoc, scope: CoroutineScope, library: LibraryController) {
    val collectionFirst = record.files.first { bookFile ->
        bookFile.format == BookFormat.pdf
    }
    // The format name is lowercased with the root locale, so PDF becomes pdf whatever the user's
    // language.
    sharing.readerHost.addDoc(doc, record.key, collectionFirst.formatName.lowercase(Locale.ROOT))
    // The session loader runs in the screen's scope while the book opens at once.
    scope.launch { SessionLoader(sharing).runSuspend(this) }
    library.openBook(record, collectionFirst)
}

@Composable
private fun recordTitleLabel(record: BookRecord, scope: RowScope) {
    Text(record.title)
}

private fun readTransfer(state: MutableState<DirectTransfer?>): DirectTransfer? = state.value

private fun writeTransfer(state: MutableState<DirectTransfer?>, transfer: DirectTransfer?) {
    state.value = transfer
}

private fun readTransferState(state: MutableState<DirectTransfer.ConnectionState?>): DirectTransfer.ConnectionState? = state.value

private fun writeTransferState(state: MutableState<DirectTransfer.ConnectionState?>, connection: DirectTransfer.ConnectionState?) {
    state.value = connection
}

private fun FileOnNameConflictLabel(state: MutableState<DirectTransfer?>, scope: DisposableEffectScope): DisposableEffectResult {
    return ReaderDisposeHandle(state)
}

/**
 * Starts receiving the doc from the peer into a cache file named after the doc id, e.g.
 * arriving-42 for doc 42, under Caches/Shared in the data directory.
 */
private fun beginArrival(doc: SharedDoc, sharing: SharedLinkController, peerId: Int, state: MutableState<DirectTransfer.ConnectionState?>, library: LibraryController, transferState: MutableState<DirectTransfer?>) {
    val file = File(AppDirectories.dataDir, "Caches/Shared/arriving-" + doc.id)
    val transfer = sharing.readerHost.receiveFile(doc.id, peerId, file)
    if (transfer != null) {
        // The callback is set before the state is seeded below, so every later change reaches
        // Compose through onArrivalReady.
        transfer.onChanged = {
            onArrivalReady(transfer, state, library, sharing, doc)
        }
    }
    // Stores the transfer and seeds the shown state from it. When receiveFile gave null, both stay
    // null and the get button shows again.
    writeTransfer(transferState, transfer)
    val stored = readTransfer(transferState)
    writeTransferState(state, stored?.state)
}

/**
 * Runs on every transfer change. It copies the state into Compose, and once the state is Done with
 * a saved file, it loads that file as a book.
 */
private fun onArrivalReady(transfer: DirectTransfer, state: MutableState<DirectTransfer.ConnectionState?>, library: LibraryController, sharing: SharedLinkController, doc: SharedDoc) {
    writeTransferState(state, transfer.state)
    if (transfer.state == DirectTransfer.ConnectionState.Done) {
        val file = transfer.savedFile
        if (file != null) {
            // Launched in the library's scope rather than a remembered composition scope.
            library.scope.launch { BookRecordLoader(sharing, file, doc, library).runSuspend(this) }
        }
    }
}

@Composable
private fun receiveFromOwnerLabel(ownerName: String, scope: RowScope) {
    Text(Localizer.localize("Get It from %1\$@", ownerName))
}

/**
 * Called only from the Moving branch; the share becomes the indicator's progress value.
 */
private fun transferProgress(connection: DirectTransfer.ConnectionState): Float {
    return (connection as DirectTransfer.ConnectionState.Moving).share.toFloat()
}

/**
 * Restarts the existing transfer; when none is held, nothing happens.
 */
private fun cancelTransfer(state: MutableState<DirectTransfer?>) {
    val transfer = readTransfer(state)
    if (transfer != null) {
        transfer.restart()
    }
}

/**
 * Sends a new role for one person on the link. The server's reply replaces the shown people, and a
 * failure goes to the status message instead.
 */
private class SharedPeopleLoader(
    val session: ReadersSession,
    val link: SharedLink,
    val person: SharedPerson,
    val role: String,
    val peopleState: MutableState<List<SharedPerson>?>,
    val library: LibraryController
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        runCatching {
            com.garrelia.core.readers.updatePersonRole(session.client, link.doc, person.person.id, role)
        }
            .onSuccess { peopleState.value = it }
            .onFailure { library.statusMessage = it.message }
    }
}

/**
 * Sends the ticked friends, and for a new share also the pending club. Without a link it asks the
 * controller to create the share; with one it sets the people on the server and stores the
 * returned list. Either way a message comes back, and the working flag is cleared at the end.
 */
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
        val message = if (link == null) {
            // The access map becomes a list of id and role pairs, e.g. {7 to edit} gives [(7,
            // edit)].
            controller.editPdfPages(bookRecord, personAccess.value.toList(), pendingPair.value)
        } else {
            runCatching {
                // Only friends go here; the pending club is sent only for a new share.
                val people = com.garrelia.core.readers.setPeople(session.client, link!!.doc, personAccess.value.toList())
                peopleState.value = people
            }.exceptionOrNull()?.message
        }
        // This message is shown in the body's error line.
        messageState.value = message
        // A null message means success. Only then are the access map and pending club cleared, so
        // a failed edit keeps its entries for another try.
        if (messageState.value == null) { personAccess.value = emptyMap(); pendingPair.value = null }
        // Cleared last, after either success or failure, which re-enables the confirm button.
        loadingState.value = false
    }
}

/**
 * Removes one person from the link, then filters that person out of the shown list by id instead
 * of reloading it.
 */
private class SharedPersonRemover(
    val controller: SharedLinkController,
    val link: SharedLink,
    val person: SharedPerson,
    val library: LibraryController,
    val peopleState: MutableState<List<SharedPerson>?>
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val error = controller.readerHost.removeMember(link.doc, person.person.id)
        if (error != null) library.statusMessage = error else peopleState.value = peopleState.value?.filter { shared ->
            shared.person.id != person.person.id
        }
    }
}

/**
 * Picks the reader host call by the link's role. Any message it returns is shown as the status
 * message before onDone runs.
 */
private class SharedLinkOwnerFetch(
    val link: SharedLink,
    val controller: SharedLinkController,
    val onDone: () -> Unit,
    val library: LibraryController
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val message = if (link.role == "owner") {
            controller.readerHost.revokeLink(link.doc)
        } else {
            controller.readerHost.unshareLink(link.doc)
        }
        message?.let { library.statusMessage = it }
        onDone()
    }
}
