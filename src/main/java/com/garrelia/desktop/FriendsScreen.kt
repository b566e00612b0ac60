/*
 * Compose screens for the readers' social side: friends and chats, clubs, a club request, a
 * reader's page reached from a chat, club or book, and the administrators' list of every club.
 * Each screen takes the readers session from LocalAppState and the navigation actions from
 * LocalActions. Buttons launch session calls in the screen's own coroutine scope and move between
 * pages by pushing DesktopScreen entries with addItem or popping with removeLastItem. Dialogs are
 * composed after the main column whenever a remembered flag or nullable is set, and closing a
 * dialog resets that state. Search fields restart a LaunchedEffect keyed on the query, so only a
 * pause in typing reaches the server.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ClubAdminApi
import com.garrelia.core.readers.ClubDisplay
import com.garrelia.core.readers.FriendLists
import com.garrelia.core.readers.FriendRequestText
import com.garrelia.core.readers.ReadersConversation
import com.garrelia.core.readers.excludeFriendConversations
import com.garrelia.core.readers.filterUnread
import com.garrelia.core.readers.MessagePreviewSearch
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersBook
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersClubRequest
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReadersProfile
import com.garrelia.core.readers.ReadersReader
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/** How often the lists of friends, chats and clubs are asked for again while they are shown. */
private const val LISTS_POLL_MILLIS = 15_000L

/**
 * Friends and Clubs: signed out, the sign-in form; signed in, the friends (requests both ways, the
 * chats, adding a friend) and the clubs.
 */
@Composable
fun FriendsScreen() {
    // Every screen in this file takes its session from LocalAppState, so each works on whichever
    // session the app provides there and sees the same friends, clubs and status fields.
    val session = LocalAppState.current.readersSession
    val nav = LocalActions.current
    // False shows the Friends tab and true shows Clubs. It is plain remembered state, so a fresh
    // composition of this screen starts on Friends again.
    var clubsTab by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Friends and Clubs")) {
            if (session.isSignedIn) {
                // The chat search button needs an account, so it appears only when signed in. The
                // friends content after it is shown in both states.
                IconButton(onClick = { nav.addItem(DesktopScreen.ChatsSearch) }, content = FriendsViewsSingletons.searchChatsIcon)
            }
            FriendsViewsSingletons.friendsContent()
        }
        // Signed out, only the sign-in form is composed, and return@Column skips the banner, the
        // polling and the tabs. No list is asked for without an account.
        if (!session.isSignedIn) {
            accountSignIn(fullWidth = false)
            return@Column
        }
        ReadersOfflineBanner()
        StatusNotice(session)
        // The account (its administrator flag too) and the lists are asked for again now and then while
        // Friends and Clubs is open.
        LaunchedEffect(session.user?.id) {
            // The loop ends only when the effect is cancelled: when the user id changes and the
            // effect restarts, or when this part leaves the composition. refreshUser2 runs before
            // the first delay, so a visit refreshes at once and then every 15 seconds, at 0, 15,
            // 30 s and so on.
            while (true) {
                session.refreshUser2()
                delay(LISTS_POLL_MILLIS)
            }
        }
        // The index must match the order of the two Tab calls below: 0 for Friends, 1 for Clubs.
        TabRow(selectedTabIndex = if (clubsTab) 1 else 0) {
            Tab(selected = !clubsTab, onClick = { clubsTab = false }, text = { Text(Localizer.localize("Friends")) })
            Tab(selected = clubsTab, onClick = { clubsTab = true }, text = { Text(Localizer.localize("Clubs")) })
        }
        // Only the chosen tab is composed. Switching drops the other tab's remembered state, such
        // as the club search text or an open dialog.
        if (clubsTab) ClubsScreen() else FriendsList()
    }
}

/** The friends: requests to answer, requests sent, the chats, every friend, and adding one. */
@Composable
private fun FriendsList() {
    val session = LocalAppState.current.readersSession
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    // The typed address is kept when the dialog is closed. It is cleared only after requestFriend
    // returns true.
    var adding by remember { mutableStateOf(false) }
    var address by remember { mutableStateOf("") }
    // Friends may be null before anything is loaded. Every use goes through ?. or orEmpty, so the
    // request sections stay hidden and the Friends part shows its empty hint until the data
    // arrives.
    val friends = session.friends
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 760.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Button(onClick = { adding = true }, content = FriendsViewsSingletons.addFriendButton)
        // takeIf turns an empty list into null, so neither the heading nor the rows appear when
        // there is no incoming request.
        friends?.incoming?.takeIf { it.isNotEmpty() }?.let { incoming ->
            Section(Localizer.localize("Asking to Be Friends"))
            // A request without a sender is skipped: return@forEach moves on to the next request
            // and does not leave the list.
            incoming.forEach { request ->
                val from = request.from ?: return@forEach
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ReaderAvatar(from.id, from.name, from.icon)
                    Column(Modifier.weight(1f)) {
                        ReaderName(from.name, fontWeight = FontWeight.SemiBold)
                        // How the request came: a book one has and the other wants, a club, Read Nearby or an address.
                        Text(FriendRequestText.describe(request), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Only a message with visible text gets a line; a null or blank message
                        // adds nothing.
                        request.message?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                    // Both buttons send only request.id. Which list the request moves to
                    // afterwards is left to the session.
                    Button(onClick = { scope.launch { session.acceptInvite(request.id) } }, content = FriendsViewsSingletons.acceptButton)
                    TextButton(onClick = { scope.launch { session.rejectInvite(request.id) } }, content = FriendsViewsSingletons.declineRequestButton)
                }
            }
        }
        friends?.outgoing?.takeIf { it.isNotEmpty() }?.let { outgoing ->
            Section(Localizer.localize("Asked"))
            outgoing.forEach { request ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The addressee's name is shown when known. Otherwise the request's message is
                    // shown, and if both are null the text is empty.
                    Text(request.to?.name ?: request.message.orEmpty(), Modifier.weight(1f))
                    TextButton(onClick = { scope.launch { session.cancelRequest(request.id) } }, content = FriendsViewsSingletons.callOffButton)
                }
            }
        }
        // The chats with friends that wait for an answer first, then the other chats with friends,
        // then those with readers who are not friends.
        val strangers = excludeFriendConversations(session.conversations, friends)
        // Subtracting a set removes every conversation equal to a stranger's and keeps the order
        // of session.conversations. For example, [A, B, C] minus strangers [B] gives friend chats
        // [A, C].
        val friendChats = session.conversations - strangers.toSet()
        // Unread is taken from the friend chats only. An unread chat with a reader who is not a
        // friend stays under Not Friends.
        val unread = filterUnread(friendChats)
        if (unread.isNotEmpty()) {
            Section(Localizer.localize("Unread"))
            unread.forEach { ConversationRow(it) }
        }
        // For example, 5 friend chats with 2 unread shows 2 rows under Unread and the other 3
        // under Chats. If all 5 are unread, the Chats heading is left out.
        if (friendChats.size > unread.size) {
            Section(Localizer.localize("Chats"))
            (friendChats - unread.toSet()).forEach { ConversationRow(it) }
        }
        if (strangers.isNotEmpty()) {
            Section(Localizer.localize("Not Friends"))
            strangers.forEach { ConversationRow(it) }
        }
        // The documents friends share to edit together.
        SharedForEditing()
        Section(Localizer.localize("Friends"))
        // orEmpty makes a missing friends object count as no friends, so the hint about adding one
        // appears.
        val everyone = friends?.friends.orEmpty()
        if (everyone.isEmpty()) {
            Text(Localizer.localize("Add a friend by the address they signed up with."), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Starred friends first, then those online, then the others.
        val groups = FriendLists(everyone)
        // The pairs keep the order Starred, Online, Offline. A group with no one in it is filtered
        // out, so it gets no heading.
        listOf(
            Localizer.localize("Starred") to groups.pinnedFriends,
            Localizer.localize("Online") to groups.otherOnlineFriends,
            Localizer.localize("Offline") to groups.otherOfflineFriends,
        ).filter { it.second.isNotEmpty() }.forEach { (title, group) ->
            Text(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A click anywhere on the row opens the friend's page. The star and Open buttons in
            // the row do their own actions.
            group.forEach { friend ->
                Row(
                    Modifier.fillMaxWidth().clickable { nav.addItem(DesktopScreen.Friend(friend)) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    ReaderAvatar(friend.id, friend.name, friend.icon, 32.dp)
                    ReaderName(friend.name, modifier = Modifier.weight(1f))
                    // The star button runs ShareWithFriendCheckLambda for this friend in the
                    // click's coroutine and then calls refreshSocial. The starred flag drawn here
                    // comes from the reloaded friend data.
                    IconButton(onClick = { scope.launch { ShareWithFriendCheckLambda(session, friend).invoke(this); session.refreshSocial() } }) {
                        // Starred is nullable. Only true draws the filled star; false and null
                        // both draw the outline.
                        if (friend.starred == true) Icon(Icons.Filled.Star, Localizer.localize("Unstar"), tint = MaterialTheme.colorScheme.primary)
                        else Icon(Icons.Outlined.StarOutline, Localizer.localize("Star"))
                    }
                    // Open goes straight to the chat with this friend, without the friend's page.
                    TextButton(onClick = { nav.addItem(DesktopScreen.Chat(MessageTarget.Friend(friend.id), friend.name)) }, content = FriendsViewsSingletons.openButton)
                }
            }
        }
        HorizontalDivider()
        // Direct messages are reached only from this button at the end of the list.
        TextButton(onClick = { nav.addItem(DesktopScreen.DirectMessages) }) { FriendsViewsSingletons.directMessagesLabel() }
    }
    if (adding) {
        // Ask closes the dialog at once and launches the request. The address is cleared only when
        // requestFriend returns true, so a failed request can be sent again with the text still in
        // place. Ask stays disabled while the address is blank.
        AlertDialog(
            onDismissRequest = { adding = false },
            title = FriendsViewsSingletons.addAFriendLabel,
            text = { OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = FriendsViewsSingletons.theirEmailLabel, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    adding = false
                    scope.launch { if (session.requestFriend(address)) address = "" }
                }, enabled = address.isNotBlank(), content = FriendsViewsSingletons.askConfirmButton)
            },
            dismissButton = { TextButton(onClick = { adding = false }, content = FriendsViewsSingletons.cancelConfirmButton) },
        )
    }
}

/** One chat in the list: who it is with, its last words and how many are unread; a click opens it. */
@Composable
private fun ConversationRow(conversation: ReadersConversation) {
    val nav = LocalActions.current
    // Conversation.friend is used without a check. Every row, also those under Not Friends, opens
    // a Friend target with that reader's id and name.
    val friend = conversation.friend
    Row(
        Modifier.fillMaxWidth().clickable { nav.addItem(DesktopScreen.Chat(MessageTarget.Friend(friend.id), friend.name)) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ReaderAvatar(friend.id, friend.name, friend.icon, 32.dp)
        Column(Modifier.weight(1f)) {
            ReaderName(friend.name, fontWeight = FontWeight.SemiBold)
            // The last message is turned into a single line of preview text by
            // MessagePreviewSearch.previewText.
            Text(MessagePreviewSearch.previewText(conversation.last), maxLines = 1, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // A count of zero or less shows no badge at all rather than a 0.
        if (conversation.unread > 0) Badge { Text("${conversation.unread}") }
    }
}

/** A heading between the parts of a list. */
@Composable
private fun Section(title: String) {
    // The top padding separates a heading from the part of the list above it.
    Text(title, Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
}

/**
 * The clubs: the reader's own, the invitations, the clubs asked for, the rules to agree to, the
 * search for other clubs, and asking for a new one.
 */
@Composable
fun ClubsScreen() {
    val session = LocalAppState.current.readersSession
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // Found holds the latest search results. It is shown only while the query is not blank.
    var found by remember { mutableStateOf<List<ReadersClub>>(emptyList()) }
    // The new-club dialog's fields are kept as MutableState objects, not delegated vars, because
    // ConnectLambda receives the states themselves and reads them.
    val asking = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newAbout = remember { mutableStateOf("") }
    val isPrivate = remember { mutableStateOf(false) }
    // Each change of query cancels the running effect before its delay ends, so only a pause of
    // 300 ms reaches searchClubs. Typing "ab" within 100 ms searches "ab" only. A blank query
    // clears the results without a call.
    LaunchedEffect(query) {
        delay(300)
        found = if (query.isBlank()) emptyList() else session.searchClubs(query)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 760.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { asking.value = true }, content = FriendsViewsSingletons.newClubButton)
            // The button to the list of every club is shown only when the session's isSuperuser is
            // true.
            if (session.isSuperuser) {
                OutlinedButton(onClick = { nav.addItem(DesktopScreen.AdminClubs) }) { FriendsViewsSingletons.allClubsAdminLabel() }
            }
        }
        // Until the rules of the Rules club are agreed to, the other clubs stay closed.
        session.clubRules?.let { rules ->
            val rulesClub = session.rulesClub
            // The agree label appears whenever clubRules is set. The button to the rules club
            // needs rulesClub too.
            FriendsViewsSingletons.agreeLabel()
            if (rulesClub != null) {
                // The chat is opened with rules.message as a third value, besides the club's id
                // and name.
                TextButton(onClick = { nav.addItem(DesktopScreen.Chat(MessageTarget.Club(rulesClub.id), rulesClub.name, rules.message)) }, content = FriendsViewsSingletons.aboutClubButton)
            }
        }
        // The Invitations part lists session.myClubs, each with Join and Decline. It is hidden
        // when that list is empty.
        if (session.myClubs.isNotEmpty()) {
            Section(Localizer.localize("Invitations"))
            session.myClubs.forEach { club ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(club.name, fontWeight = FontWeight.SemiBold)
                        // The "From" line appears only when the club names who invited the reader.
                        club.invitedBy?.let { Text(Localizer.localize("From %1\$@", it.name), style = MaterialTheme.typography.bodySmall) }
                    }
                    Button(onClick = { scope.launch { session.joinClub(club) } }, content = FriendsViewsSingletons.joinButton)
                    // declineClub goes through runSuspended, and refreshClubs follows whatever
                    // that call gave, so the club lists are reloaded after every decline click.
                    TextButton(onClick = { scope.launch { session.runSuspended { session.client.declineClub(club.id) }; session.refreshClubs() } }, content = FriendsViewsSingletons.declineButton)
                }
            }
        }
        if (session.clubRequests.isNotEmpty()) {
            Section(Localizer.localize("Clubs Asked For"))
            // A click opens the DesktopScreen.ClubRequest entry for this request.
            session.clubRequests.forEach { request ->
                Row(
                    Modifier.fillMaxWidth().clickable { nav.addItem(DesktopScreen.ClubRequest(request)) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(request.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    // The request's status string is passed to Localizer as its key.
                    Text(Localizer.localize(request.status), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Section(Localizer.localize("Your Clubs"))
        // Your Clubs are the session's clubs whose joined flag is set. Those not joined are
        // offered below while the search is blank.
        val mine = session.clubs.filter { it.joined }
        if (mine.isEmpty()) Text(Localizer.localize("Search for a club to join, or ask for one of your own."), color = MaterialTheme.colorScheme.onSurfaceVariant)
        mine.forEach { club -> ClubRow(club) { nav.addItem(DesktopScreen.Chat(MessageTarget.Club(club.id), club.name)) } }
        Section(Localizer.localize("Search for Clubs"))
        // With a blank query the list below shows the session's clubs not yet joined. Once text is
        // typed it shows the debounced found list instead, which may include joined clubs.
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = FriendsViewsSingletons.searchForClubsLabel, singleLine = true)
        (if (query.isBlank()) session.clubs.filterNot { it.joined } else found).forEach { club ->
            ClubRow(club) {
                // A joined club opens its chat. Otherwise joinClub runs, and only a non-null club
                // from it opens a chat, using the returned club's id and name.
                if (club.joined) nav.addItem(DesktopScreen.Chat(MessageTarget.Club(club.id), club.name))
                else scope.launch { session.joinClub(club)?.let { nav.addItem(DesktopScreen.Chat(MessageTarget.Club(it.id), it.name)) } }
            }
        }
    }
    if (asking.value) {
        // Ask launches ConnectLambda with the session, the three field states and a lambda that
        // hides the dialog and clears name and about. That lambda leaves isPrivate as it was. Ask
        // is disabled while the name is blank.
        AlertDialog(
            onDismissRequest = { asking.value = false },
            title = FriendsViewsSingletons.askForClubLabel,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(newName.value, { newName.value = it }, Modifier.fillMaxWidth(), label = FriendsViewsSingletons.nameLabel, singleLine = true)
                    // The description takes at least three lines and is not limited to a single
                    // line.
                    OutlinedTextField(newAbout.value, { newAbout.value = it }, Modifier.fillMaxWidth(), label = FriendsViewsSingletons.whatItIsAboutLabel, minLines = 3)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Checked means the club is asked for as open only by invitation. It is
                        // handed to ConnectLambda as isPrivate.
                        Checkbox(isPrivate.value, { isPrivate.value = it })
                        Text(Localizer.localize("Only by Invitation"))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch(block = ConnectLambda(session, { asking.value = false; newName.value = ""; newAbout.value = "" }, newName, newAbout, isPrivate))
                }, enabled = newName.value.isNotBlank(), content = FriendsViewsSingletons.askButton)
            },
            dismissButton = { TextButton(onClick = { asking.value = false }, content = FriendsViewsSingletons.cancelAskButton) },
        )
    }
}

/** One club in a list: its name, what it is about, its members and unread messages. */
@Composable
private fun ClubRow(club: ReadersClub, open: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = open).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(club.name, fontWeight = FontWeight.SemiBold)
            // The description shows only when it has visible text, cut to two lines.
            if (club.about.isNotBlank()) Text(club.about, maxLines = 2, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(ClubDisplay.clubSummary(club), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Unread is nullable, and null counts as zero, so no badge is shown.
        if ((club.unread ?: 0) > 0) Badge { Text("${club.unread}") }
        // The Join button calls the same open action as a click on the row, so both act alike.
        if (!club.joined) TextButton(onClick = open, content = FriendsViewsSingletons.joinClubButton)
    }
}

/** A club the reader asked for: what it is, where the request stands, and withdrawing it. */
@Composable
fun ClubRequestScreen(request: ReadersClubRequest) {
    val session = LocalAppState.current.readersSession
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    // Withdrawing shows the confirmation dialog. Nothing is sent until the confirm button is
    // pressed.
    var withdrawing by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(request.name)
        Column(Modifier.padding(24.dp).widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            request.about?.takeIf { it.isNotBlank() }?.let { Text(it) }
            // A pending request gets the waiting text. Any other state shows the localized status
            // string.
            Text(
                if (request.isPending) Localizer.localize("It opens when the administrators approve it.") else Localizer.localize(request.status),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only a pending request can be withdrawn.
            if (request.isPending) {
                TextButton(onClick = { withdrawing = true }, content = FriendsViewsSingletons.withdrawRequestButton)
            }
        }
    }
    // Confirming closes the dialog first. The page is left with removeLastItem only when
    // withdrawRequest returns true; on false the reader stays here.
    if (withdrawing) {
        AlertDialog(
            onDismissRequest = { withdrawing = false },
            text = FriendsViewsSingletons.adminNoticeLabel,
            confirmButton = {
                TextButton(onClick = {
                    withdrawing = false
                    scope.launch { if (session.withdrawRequest(request)) nav.removeLastItem() }
                }, content = FriendsViewsSingletons.withdrawRequestButton)
            },
            dismissButton = { TextButton(onClick = { withdrawing = false }, content = FriendsViewsSingletons.cancelRequestButton) },
        )
    }
}

/**
 * A reader's page, reached from a chat or a club: who they are, writing to them or asking to be
 * friends, inviting them to the reader's clubs, and reporting or blocking them; with [moderating],
 * the club's admins also mute them or take them out.
 */
@Composable
fun memberScreen(person: ReadersPerson, club: String?, moderating: ReadersClub?) {
    val session = LocalAppState.current.readersSession
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    // Keyed on person.id, so a different reader starts from null and the passed person is shown
    // until fetchProfile returns.
    var profile by remember(person.id) { mutableStateOf<ReadersProfile?>(null) }
    var asking by remember { mutableStateOf(false) }
    var words by remember { mutableStateOf("") }
    // The ids of clubs this reader was invited to from this page. It disables the matching buttons
    // and is reset when the person changes.
    val invited = remember(person.id) { mutableStateOf<Set<Int>>(emptySet()) }
    // The moderated club as it now stands, its member's role line too.
    var moderated by remember(person.id) { mutableStateOf(moderating) }
    // The fetch and the refreshes run once per person. The managed-club refresh matters because
    // the invite list below offers a club only when its memberDetails is loaded.
    LaunchedEffect(person.id) {
        profile = session.fetchProfile(person.id)
        session.refreshPersonSelection()
        // The club list carries no members: the clubs the reader runs are asked for theirs.
        session.clubs.filter { it.isManager && it.memberDetails == null }.forEach { session.refreshClub(it) }
    }
    // What was said on this page (a mute) is not carried to the next one.
    DisposableEffect(person.id) { onDispose { session.statusMessage = null } }
    // The fetched profile's person is preferred over the one passed in, so the name and icon
    // update once the profile arrives.
    val shown = profile?.toPerson ?: person
    // Either source is enough: the profile's friend flag, or this id in the session's friend list.
    // The latter lets the friend buttons settle before the profile loads.
    val isFriend = profile?.friend == true || session.friends?.friends?.any { it.id == person.id } == true
    // Blocked is taken as true when the profile says so or when any entry of session.persons has
    // this id.
    val blocked = profile?.blocked == true || session.persons?.any { it.id == person.id } == true
    // On the reader's own page the whole action block below, from writing to blocking, is left
    // out.
    val isMe = session.user?.id == person.id
    Column(Modifier.fillMaxSize()) {
        TopBar(shown.name)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            StatusNotice(session)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ReaderAvatar(shown.id, shown.name, shown.icon, 56.dp)
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ReaderName(shown.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        // Support badges come from the profile when it has loaded, otherwise from
                        // the person passed in.
                        SupportBadges(profile?.support ?: shown.support, tappable = true)
                    }
                    profile?.tagline?.takeIf { it.isNotBlank() }?.let { Text(it) }
                    club?.let { Text(Localizer.localize("In “%1\$@”", it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    // Their role in the club, and how long they are muted.
                    moderated?.memberDetails?.firstOrNull { it.person.id == person.id }?.let { member ->
                        Text(listOfNotNull(ClubDisplay.roleLabel(member.role), ClubDisplay.mutedLabel(member)).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The profile's writeMessage is used as a Localizer key.
            profile?.writeMessage?.let { Text(Localizer.localize(it), style = MaterialTheme.typography.bodySmall) }
            if (!isMe) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Write is offered to friends, and to others when the profile sets
                    // hasWriteAction.
                    if (isFriend || profile?.hasWriteAction == true) {
                        Button(onClick = { nav.addItem(DesktopScreen.Chat(MessageTarget.Friend(shown.id), shown.name)) }) { Text(Localizer.localize("Write")) }
                    }
                    // Asking to be friends is hidden for friends and for blocked readers.
                    if (!isFriend && !blocked) {
                        OutlinedButton(onClick = { asking = true }, content = ReaderAccountComposables.askToBeFriendsButton)
                    }
                }
                // The clubs the reader runs, to invite them to.
                val managed = session.clubs.filter { it.isManager && it.memberDetails?.none { m -> m.person.id == person.id } == true }
                // A club is offered only when memberDetails is loaded and has no entry with this
                // person's id; null details make `none` null, and null == true is false. With
                // members [A, B], reader C is offered the club and A is not. InvitePerson gets the
                // invited state and the club id, and the button is disabled once that id is in the
                // set.
                managed.forEach { mine ->
                    TextButton(onClick = { scope.launch { InvitePerson(session, shown, mine, invited, mine.id) } }, enabled = mine.id !in invited.value) {
                        Text(Localizer.localize("Invite to “%1\$@”", mine.name))
                    }
                }
                // The moderation row checks the moderating club passed in, not the refreshed copy.
                // Its manager flag decides whether the row appears.
                if (moderating != null && moderating.isManager) {
                    HorizontalDivider()
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box {
                            // Muting opens the dropdown of mute lengths. It is remembered inside
                            // the Box, next to the button it belongs to.
                            var muting by remember { mutableStateOf(false) }
                            TextButton(onClick = { muting = true }) { Text(Localizer.localize("Mute…")) }
                            DropdownMenu(expanded = muting, onDismissRequest = { muting = false }) {
                                // Each entry is a label and a number of hours. Null hours gives
                                // the "muted for good" message below.
                                ClubDisplay.muteDurations().forEach { (label, hours) ->
                                    DropdownMenuItem(text = { Text(label) }, onClick = {
                                        muting = false
                                        scope.launch {
                                            // If runSuspended yields null, the coroutine stops
                                            // here: no refresh and no status message.
                                            session.runSuspended { session.client.muteMember(shown.id, moderating.id, hours) } ?: return@launch
                                            // A refreshed club replaces moderated, so the role and
                                            // mute line above shows the new mute. A null result
                                            // keeps the old club.
                                            session.refreshClub(moderating)?.let { moderated = it }
                                            // The message appears in StatusNotice at the top of
                                            // this page. The DisposableEffect clears it when the
                                            // page is left.
                                            session.statusMessage = if (hours != null) Localizer.localize("%1\$@ is muted for %2\$@ hours.", shown.name, hours)
                                            else Localizer.localize("%1\$@ is muted for good.", shown.name)
                                        }
                                    })
                                }
                            }
                        }
                        // Only a non-null result from removeMember leaves the page. The reader has
                        // been taken out, so their page from this club no longer applies.
                        TextButton(onClick = { scope.launch { session.runSuspended { session.client.removeMember(shown.id, moderating.id) }?.let { nav.removeLastItem() } } }) {
                            Text(Localizer.localize("Take Out of the Club"), color = MaterialTheme.colorScheme.error)
                        }
                    }
                    // The callback given to AdminRequestsSection refreshes the moderating club in
                    // this screen's scope.
                    AdminRequestsSection(moderating) { scope.launch { session.refreshClub(moderating) } }
                }
                HorizontalDivider()
                // After a report or block, the profile is fetched again so the blocked state and
                // the buttons follow it.
                ReportAndBlockSection(shown, blocked) { profile = session.fetchProfile(person.id) }
            }
        }
    }
    if (asking) {
        // Ask trims the words and calls requestFriendship with the shown person, no book, false,
        // and a last flag that is true when the page came from a club, that is when club or
        // moderating is set. The typed words are not cleared afterwards.
        AlertDialog(
            onDismissRequest = { asking = false },
            title = { Text(Localizer.localize("Ask %1\$@ to Be Friends", shown.name)) },
            text = { OutlinedTextField(words, { words = it }, Modifier.fillMaxWidth(), label = FriendsViewsSingletons.messageLabel, minLines = 2) },
            confirmButton = {
                TextButton(onClick = {
                    asking = false
                    scope.launch { session.requestFriendship(shown, words.trim(), null, false, moderating != null || club != null) }
                }, content = FriendsViewsSingletons.askConfirmButton)
            },
            dismissButton = { TextButton(onClick = { asking = false }, content = FriendsViewsSingletons.cancelConfirmButton) },
        )
    }
}

/** A reader who read or wants [book] (from Home): who they are, and asking to be friends over it. */
@Composable
fun readersPersonScreen(reader: ReadersReader, book: ReadersBook, wanted: Boolean, found: Boolean) {
    val session = LocalAppState.current.readersSession
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    // Keyed on reader.id, so another reader's page starts with the ask button again.
    var asked by remember(reader.id) { mutableStateOf(false) }
    // A ReadersPerson is built from the reader's id, name and icon, as requestFriendship takes a
    // person.
    val person = ReadersPerson(id = reader.id, name = reader.name, icon = reader.icon)
    Column(Modifier.fillMaxSize()) {
        TopBar(reader.name)
        Column(Modifier.padding(24.dp).widthIn(max = 640.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            StatusNotice(session)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ReaderAvatar(reader.id, reader.name, reader.icon, 48.dp)
                Column {
                    ReaderName(reader.name, fontWeight = FontWeight.SemiBold)
                    reader.city?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
            // The wanted flag picks the sentence: wanting to read the book, or having read it.
            Text(
                if (wanted) Localizer.localize("Wants to read “%1\$@”.", book.title) else Localizer.localize("Read “%1\$@”.", book.title),
            )
            // The branches are checked in order: a friend can be written to; once asked, a note
            // replaces the button. The button sends an empty message, the book's resolveWork and
            // !found, and stores the result in asked, so a false result leaves the button in
            // place.
            when {
                reader.friend -> Button(onClick = { nav.addItem(DesktopScreen.Chat(MessageTarget.Friend(reader.id), reader.name)) }) { Text(Localizer.localize("Write")) }
                asked -> Text(Localizer.localize("Asked %1\$@ to be friends.", reader.name), color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> OutlinedButton(onClick = {
                    scope.launch { asked = session.requestFriendship(person, "", book.resolveWork, !found, false) }
                }, content = ReaderAccountComposables.askToBeFriendsButton)
            }
        }
    }
}

/**
 * Every club, for the service's administrators: new clubs asked for to approve or decline, making a
 * club with its owner, and deleting one.
 */
@Composable
fun AdminClubsScreen() {
    val session = LocalAppState.current.readersSession
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var clubs by remember { mutableStateOf<List<ReadersClub>>(emptyList()) }
    // A counter whose only job is to re-key the list effect. Approve, for example, turns 0 into 1,
    // and the list is fetched again after 250 ms with the same query.
    var reload by remember { mutableStateOf(0) }
    val making = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val about = remember { mutableStateOf("") }
    // A new club starts open to anyone and listed; both checkboxes begin checked.
    val open = remember { mutableStateOf(true) }
    val listed = remember { mutableStateOf(true) }
    val owner = remember { mutableStateOf("") }
    // Set before SaveClubAction is launched and given to it. Done stays disabled while it is true.
    val saving = remember { mutableStateOf(false) }
    // A non-null club opens the add-member dialog for that club.
    val addingTo = remember { mutableStateOf<ReadersClub?>(null) }
    val memberAddress = remember { mutableStateOf("") }
    // The chosen role starts at the first of ClubDisplay.roles and is kept between dialogs, as is
    // the typed address.
    val memberRole = remember { mutableStateOf(ClubDisplay.roles.first()) }
    // Keyed on the query and on reload, with a 250 ms pause first. A blank query is still sent,
    // trimmed, and a null result keeps the clubs already shown.
    LaunchedEffect(query, reload) {
        delay(250)
        clubs = session.runSuspended { ClubAdminApi.listClubs(session.client, query.trim()) } ?: clubs
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("All Clubs")) {
            TextButton(onClick = { making.value = true }, content = FriendsViewsSingletons.newClubButton)
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 760.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusNotice(session)
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = FriendsViewsSingletons.searchForClubsLabel, singleLine = true)
            clubs.forEach { club ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(club.name, fontWeight = FontWeight.SemiBold)
                        Text(ClubDisplay.clubSummary(club), style = MaterialTheme.typography.bodySmall)
                    }
                    // Approve and Decline appear only for the status string "pending". Both reload
                    // the list whatever the answer call gave.
                    if (club.status == "pending") {
                        TextButton(onClick = { scope.launch { session.runSuspended { ClubAdminApi.answerJoinRequest(session.client, club.id, true) }; reload++ } }) { Text(Localizer.localize("Approve")) }
                        TextButton(onClick = { scope.launch { session.runSuspended { ClubAdminApi.answerJoinRequest(session.client, club.id, false) }; reload++ } }) { Text(Localizer.localize("Decline")) }
                    }
                    TextButton(onClick = { addingTo.value = club }) { Text(Localizer.localize("Add Member…")) }
                    // Delete hands LookupClubScope the session, the club and a lambda that bumps
                    // reload, and starts it in the click's coroutine.
                    TextButton(onClick = { scope.launch { LookupClubScope(session, { reload++ }, club).startWith(this) } }) {
                        Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
    // Done is disabled while the address is blank. It passes SearchQueryScope the trimmed address,
    // the club and both the role and address states, with a lambda that closes the dialog and
    // reloads the list.
    addingTo.value?.let { club ->
        // A reader added to the club by the address they signed up with, in the role chosen.
        AlertDialog(
            onDismissRequest = { addingTo.value = null },
            title = { Text(Localizer.localize("Add a Member to “%1\$@”", club.name)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(memberAddress.value, { memberAddress.value = it }, Modifier.fillMaxWidth(), label = FriendsViewsSingletons.theirEmailLabel, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The chosen role is drawn as a filled button whose click does nothing.
                        // Clicking any other role makes that one the chosen role.
                        ClubDisplay.roles.forEach { role ->
                            if (role == memberRole.value) Button(onClick = {}) { Text(ClubDisplay.roleLabel(role)) }
                            else OutlinedButton(onClick = { memberRole.value = role }) { Text(ClubDisplay.roleLabel(role)) }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { SearchQueryScope(session, { addingTo.value = null; reload++ }, memberAddress.value.trim(), club, memberRole, memberAddress).startWith(this) }
                }, enabled = memberAddress.value.isNotBlank(), content = FriendsViewsSingletons.doneButton)
            },
            dismissButton = { TextButton(onClick = { addingTo.value = null }, content = FriendsViewsSingletons.cancelButton) },
        )
    }
    if (making.value) {
        // Done sets saving before launching SaveClubAction with every field state. The lambda
        // passed along closes the dialog and reloads the list, and Done is disabled for a blank
        // name.
        AlertDialog(
            onDismissRequest = { making.value = false },
            title = FriendsViewsSingletons.askForClubLabel,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = FriendsViewsSingletons.nameLabel, singleLine = true)
                    OutlinedTextField(about.value, { about.value = it }, Modifier.fillMaxWidth(), label = FriendsViewsSingletons.whatItIsAboutLabel, minLines = 2)
                    // The owner is given by the address they signed up with, unlike the plain name
                    // and description fields.
                    OutlinedTextField(owner.value, { owner.value = it }, Modifier.fillMaxWidth(), label = { Text(Localizer.localize("Owner's Address")) }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(open.value, { open.value = it })
                        Text(Localizer.localize("Anyone May Join"))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(listed.value, { listed.value = it })
                        Text(Localizer.localize("Listed"))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    saving.value = true
                    scope.launch { SaveClubAction(session, { making.value = false; reload++ }, name, about, open, listed, owner, saving) }
                }, enabled = name.value.isNotBlank() && !saving.value, content = FriendsViewsSingletons.doneButton)
            },
            dismissButton = { TextButton(onClick = { making.value = false }, content = FriendsViewsSingletons.cancelButton) },
        )
    }
}
