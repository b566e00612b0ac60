/*
 * Shows one chat with a friend or a club, plus the screens that search chat histories and the
 * dialog about a club. ChatScreen keeps every piece of a chat's state in remembered holders keyed
 * on the chat. It starts a loop that merges the stored, fetched and queued messages into those
 * holders, and it turns them into a message list, an input box and dialogs that appear when their
 * flags are set. The helper functions below it take the same holders and change them only after
 * their server call returns a result. ChatView hands those holders and callbacks to the club's
 * slash commands as a ClubChatHost.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ChatCommand
import com.garrelia.core.readers.ChatTarget
import com.garrelia.core.readers.ChatTargetParser
import com.garrelia.core.readers.PersonMentions
import com.garrelia.core.readers.ClubApiAdapter
import com.garrelia.core.readers.ClubChatHost
import com.garrelia.core.readers.ClubCommands
import com.garrelia.core.readers.LoanAction
import com.garrelia.core.readers.MessageActions
import com.garrelia.core.readers.MessageFilter
import com.garrelia.core.readers.MessageMatch
import com.garrelia.core.readers.MessageRefParser
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.OutgoingMessage
import com.garrelia.core.readers.PollApi
import com.garrelia.core.readers.ReactionFormatter
import com.garrelia.core.readers.ClubApi
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersMessageRef
import com.garrelia.core.readers.ReadersPerson
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/** How often an open chat asks for new messages, in milliseconds. */
private const val CHAT_POLL_MILLIS = 4_000L

/**
 * One chat, with a friend or in a club: its messages (kept in the local history), the messages on
 * their way out, and the box to write in, with photos, files, books, polls, voice messages and
 * the slash commands.
 */
@Composable
fun ChatScreen(chat: MessageTarget, title: String, focus: Int?) {
    val controller = LocalAppState.current
    val session = controller.readersSession
    val nav = LocalActions.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Each per-chat holder is remembered with chat as its key, so opening another chat starts
    // again from empty lists, page 0 and the new focus instead of keeping the previous chat's
    // values.
    val messages = remember(chat) { mutableStateOf<List<ReadersMessage>>(emptyList()) }
    val pending = remember(chat) { mutableStateOf<List<ReadersMessage>>(emptyList()) }
    // For a club chat this starts as the club with that id in the session's list; for a friend
    // chat, or a club not in that list, it starts as null.
    val club = remember(chat) {
        mutableStateOf((chat as? MessageTarget.Club)?.let { c -> session.clubs.firstOrNull { it.id == c.id } })
    }
    // Filled by recallMessage with the words of each message the reader recalled, keyed by message
    // id.
    val namesById = remember(chat) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // While this is non-null, the select-text dialog further down shows its words; setting it back
    // to null closes the dialog.
    val selectedText = remember(chat) { mutableStateOf<String?>(null) }
    // page, since and count change only through openReferencedMessage: page goes up by one for
    // each page loaded around a referenced message, since takes that page's first id, and count
    // takes the new total.
    val page = remember(chat) { mutableStateOf(0) }
    val since = remember(chat) { mutableStateOf(0L) }
    val count = remember(chat) { mutableStateOf(0) }
    val sending = remember(chat) { mutableStateOf(false) }
    // Both start at focus. goTo is cleared once the list has scrolled there, while selectedIndex
    // keeps marking the message.
    val selectedIndex = remember(chat) { mutableStateOf(focus) }
    val goTo = remember(chat) { mutableStateOf(focus) }
    // Nullable, but every reader goes through orEmpty, so null acts as an empty box.
    val draft = remember(chat) { mutableStateOf<String?>("") }
    // Holds the box exactly as typed, caret and selection included, while draft holds only the
    // text that other code reads and sets.
    val typed = remember(chat) { mutableStateOf(TextFieldValue()) }
    val boxFocus = remember { FocusRequester() }
    // ready holds a file waiting for the confirm dialog; noRoom holds a book selection whose file
    // did not fit on the server, which opens the dialog offering to send only the details.
    val ready = remember(chat) { mutableStateOf<ReadyToSend?>(null) }
    val noRoom = remember(chat) { mutableStateOf<BookToSend?>(null) }
    var attachMenu by remember { mutableStateOf(false) }
    // Three states: null shows no book chooser, false shares only a book's details, and true sends
    // the book with its file.
    var choosingBook by remember { mutableStateOf<Boolean?>(null) }
    // The book whose formats are being chosen; non-null opens ChooseFormatsDialog.
    var formatsFor by remember { mutableStateOf<com.garrelia.core.model.BookRecord?>(null) }
    var asking by remember { mutableStateOf(false) }
    var showCommands by remember { mutableStateOf(false) }
    var showClub by remember { mutableStateOf(false) }
    val recorder = remember { VoiceRecorder() }
    var recording by remember { mutableStateOf(false) }
    // Leaving the chat while a voice message is recorded stops the microphone.
    DisposableEffect(recorder) { RecorderCancelDisposable(recorder) }
    val listState = rememberLazyListState()
    // The clubs and messages chosen with % and # in the box, sent along as references.
    val refs = remember(chat) { mutableStateOf<List<ReadersMessageRef>>(emptyList()) }
    // Scrolled to the top, older messages are put above ([PageChangeCollector]); a history is
    // shown in place of the newest ones while it does not reach them.
    val history = remember(chat) { mutableStateOf<List<ReadersMessage>?>(null) }
    val lastLoad = remember(chat) { mutableStateOf(0L) }
    val loadingOlder = remember(chat) { mutableStateOf(false) }
    // -1 means nothing to keep. The effect further down scrolls to any index of 0 or more that the
    // collector stores here.
    val keptAtTop = remember(chat) { mutableStateOf(-1) }
    val moreAfter = remember(chat) { mutableStateOf(false) }
    // Built once per chat. The three lambdas set this screen's flags, so /help, a poll and the
    // club info opened by commands show the same dialogs as the buttons.
    val host = remember(chat) { ChatView(chat, session, nav, scope, club, messages, draft, { showCommands = true }, { asking = true }, { showClub = true }) }

    // The stored history first, then whatever is newer on the server, again every few seconds.
    LaunchedEffect(chat) {
        // Opened at a message the newest ones do not reach, the stored page around it is shown.
        val stored = session.getMessages(chat).sortedWith(MessageIdComparator())
        // A history is set only when the screen opens at a message that is missing from the stored
        // ones; an empty page turns into null, so the stored messages are shown instead.
        if (focus != null && stored.none { it.id == focus }) history.value = session.getMessagesPage(chat, focus).ifEmpty { null }
        messages.value = stored
        // The time of the last load, which the scroll effect and PageChangeCollector also set and
        // read.
        lastLoad.value = System.currentTimeMillis()
        // Only a club chat whose club was found in the session list refreshes that club, in this
        // effect's scope.
        if (chat is MessageTarget.Club) club.value?.let { FetchClubJob(session, it, club).runWith(this) }
        var first = true
        // The loop never breaks. It stops when the effect is cancelled, which happens when chat
        // changes or the screen leaves composition; the cancellation takes effect at the
        // suspending calls such as delay.
        while (true) {
            // Asks for what came after the newest message held, or passes null when nothing is
            // held yet.
            val fetched = session.fetchAndStore(chat, messages.value.lastOrNull()?.id)
            if (fetched != null) {
                // Merged into the shown list; the save below runs only when the fetch brought at
                // least one message.
                messages.value = fetched.mergeMessages(messages.value)
                // The chat as shown is kept, so it opens at once next time.
                if (fetched.messages.isNotEmpty()) session.saveMessages(messages.value, chat)
            }
            val delivered = session.messageQueue.takeReplies(chat)
            // Replies the queue has delivered are joined by id and sorted. For example, held ids 3
            // and 5 plus delivered 5 and 7 become 3, 5, 7.
            if (delivered.isNotEmpty()) messages.value = (messages.value + delivered).distinctBy { it.id }.sortedWith(MessageIdComparator())
            // Reading the chat marks it read on the server; the lists show it once refreshed.
            if (first || fetched?.messages?.isNotEmpty() == true) {
                first = false
                if (chat is MessageTarget.Club) session.refreshClubs() else session.refreshSocial()
            }
            delay(CHAT_POLL_MILLIS)
        }
    }
    // A friend's chat holds back the downloads of books lent by them while it is open.
    if (chat is MessageTarget.Friend) {
        val loans = controller.lazyMarkup.loans
        DisposableEffect(chat) {
            // Downloads are paused as the friend's chat opens. The returned
            // LoanDownloadsDisposable is the effect's result, so its dispose runs when chat
            // changes or the screen goes away.
            loans.pauseDownloads(chat.id)
            LoanDownloadsDisposable(loans, chat)
        }
    }
    // While a club's chat is open, the presence shows the reader in the club.
    DisposableEffect(chat) {
        // Only a club chat sets observing; ReaderDisposable is returned for every chat, so its
        // dispose runs for friend chats too.
        if (chat is MessageTarget.Club) session.setObserving(true)
        ReaderDisposable(chat, session)
    }
    // The newest id there, the messages sent from the queue too, when the list went to a message.
    val goneWith = remember(chat) { mutableStateOf(-1) }
    // Keyed on the newest id, so it scrolls only when a newer message arrives.
    LaunchedEffect(messages.value.lastOrNull()?.id, session.headerCount) {
        // Counts the shown rows plus the queued outgoing rows, which are drawn after them.
        val total = (history.value ?: messages.value).size + session.messageQueue.getMessagesFor(chat).size
        lastLoad.value = System.currentTimeMillis()
        // Opened at a message, the list goes to it once, and to the newest once a newer one arrives.
        val at = (history.value ?: messages.value).indexOfFirst { it.id == goTo.value }
        if (at >= 0) {
            listState.scrollToItem(at)
            goTo.value = null
            // Records the highest id among the held messages and the queue's sent messages, or 0
            // when there are none. The branch below then waits for an id above it.
            goneWith.value = (messages.value + session.messageQueue.getMessagesFor(chat).mapNotNull { (it.state as? OutgoingMessage.SendState.Sent)?.message }).maxOfOrNull { it.id } ?: 0
        } else if (total > 0 && (messages.value.lastOrNull()?.id ?: 0) > goneWith.value) {
            goneWith.value = -1
            // A history shown gives way to the newest messages, the new one among them; the list goes to their end once drawn.
            if (messages.value.isNotEmpty()) history.value = null
            // Asks for the last row, queued ones included. For example, 30 messages and 2 queued
            // give index 31, the last queued row.
            listState.requestScrollToItem((history.value ?: messages.value).size + session.messageQueue.getMessagesFor(chat).size - 1)
        }
    }
    LaunchedEffect(listState, chat) {
        // Emits the first and last visible indexes as a pair. snapshotFlow does not emit a value
        // equal to the one before, so the collector runs only when the visible range changes.
        snapshotFlow { listState.firstVisibleItemIndex to (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) }
            .collect(PageChangeCollector(lastLoad, history, messages, scope, loadingOlder, session, chat, keptAtTop, moreAfter))
    }
    // The message that was on top stays in view once older ones are put above it.
    LaunchedEffect(keptAtTop.value) { if (keptAtTop.value >= 0) listState.scrollToItem(keptAtTop.value) }

    Column(Modifier.fillMaxSize()) {
        TopBar(title) {
            // Opens this chat's history search with no words filled in.
            IconButton(onClick = { nav.addItem(DesktopScreen.ChatHistory(chat, title, "")) }, content = FriendsViewsSingletons.searchChatHistoryIcon)
            IconButton(onClick = { showCommands = true }) {
                Icon(Icons.Outlined.HelpOutline, ChatCommand.help.usage)
            }
            if (chat is MessageTarget.Club) {
                TextButton(onClick = { showClub = true }) { ClubPageSingletons.aboutClubTitle() }
            }
        }
        ReadersOfflineBanner()
        StatusNotice(session)
        // headerCount is read before the queue's messages for this chat; it is the same value that
        // keys the scroll effect above.
        val outgoing = session.headerCount.let { session.messageQueue.getMessagesFor(chat) }
        // The history, when one is set, takes the place of the held messages in the list, in the
        // scroll indexes and in the row helper.
        val shown = history.value ?: messages.value
        val rows = FriendsMessageItem(
            shown, chat, session, controller, messages, scope, sending, pending, clipboard, selectedText,
            namesById, nav, club, title, page, selectedIndex, since, count, draft,
        )
        val outgoingRows = FriendEntryItem(outgoing, session)
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // Keys must be unique in a LazyColumn, so queued rows get the "out-" prefix and cannot
            // clash with a message that has the same id.
            items(shown.size, key = { shown[it].id }) { index -> with(rows) { renderMessageItem(index) } }
            items(outgoing.size, key = { "out-" + outgoing[it].id }) { index -> with(outgoingRows) { renderEntryItem(index) } }
        }
        val text = draft.value.orEmpty()
        // Words put in the box from outside (a suggestion chosen) leave its caret at their end.
        val boxValue = if (typed.value.text == text) typed.value else TextFieldValue(text, TextRange(text.length))
        // Slash commands, @members (and @all), %clubs and #messages are offered as the reader types one.
        val suggestions = ChatTargetParser.parseTargets(text, club.value, session.user?.id, session.clubs, messages.value)
        if (suggestions.isNotEmpty()) {
            // A command shows its usage and any other target shows its text, each paired with its
            // localized description; the click passes back the index into suggestions.
            SuggestionBar(suggestions.map { ((it as? ChatTarget.Command)?.command?.usage ?: it.text()) to Localizer.localize(it.description().orEmpty()) }) { index ->
                draft.value = ChatTargetParser.formatTarget(suggestions[index], text)
                // Only targets that turn into a message reference are added to refs; sendDraft
                // later keeps the ones the sent words still contain.
                ChatTargetParser.toMessageRef(suggestions[index])?.let { refs.value = refs.value + it }
                boxFocus.requestFocus()
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box {
                IconButton(onClick = { attachMenu = true }) { Icon(Icons.Outlined.AttachFile, Localizer.localize("Attach")) }
                DropdownMenu(expanded = attachMenu, onDismissRequest = { attachMenu = false }) {
                    DropdownMenuItem(text = FriendsViewsSingletons.photoOrFileLabel, onClick = {
                        attachMenu = false
                        val file = pickFileToSend() ?: return@DropdownMenuItem
                        scope.launch { LoadResultHandler(controller, file, ready, session, chat).runWith(this) }
                    })
                    DropdownMenuItem(text = FriendsViewsSingletons.shareBookLabel, onClick = { attachMenu = false; choosingBook = false })
                    DropdownMenuItem(text = FriendsViewsSingletons.sendBookWithFileLabel, onClick = { attachMenu = false; choosingBook = true })
                    // Polls are for a club's owner and admins.
                    if (club.value?.isManager == true) {
                        DropdownMenuItem(text = ChatMakingSingletons.askPollButton, onClick = { attachMenu = false; asking = true })
                    }
                }
            }
            OutlinedTextField(
                value = boxValue,
                onValueChange = { typed.value = it; draft.value = it.text },
                modifier = Modifier.weight(1f).focusRequester(boxFocus).onPreviewKeyEvent { event ->
                    // Enter sends; Shift+Enter starts a new line.
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed) {
                        sendDraft(scope, host, session, chat, draft, club.value, refs); true
                    } else false
                },
                placeholder = FriendsViewsSingletons.messageLabel,
                maxLines = 6,
            )
            // The button after the box has three states: stop while recording, the microphone when
            // the box is blank, and send otherwise.
            if (recording) {
                IconButton(onClick = {
                    recording = false
                    val (file, seconds) = recorder.stopAndSave(File(AppDirectories.dataDir, "chat/voice")) ?: return@IconButton
                    session.enqueueMessage(OutgoingMessage.MessageContent.Voice(seconds), chat) { progress ->
                        ImportProgressCollector(controller, file, seconds, chat).runWith(progress)
                    }
                }) { Icon(Icons.Outlined.Stop, Localizer.localize("Send")) }
            } else if (text.isBlank()) {
                IconButton(onClick = {
                    recording = recorder.start()
                    if (!recording) session.errorMessage = Localizer.localize("No microphone can be opened.")
                }, content = FriendsViewsSingletons.recordVoiceIcon)
            } else {
                IconButton(onClick = { sendDraft(scope, host, session, chat, draft, club.value, refs) }, content = FriendsViewsSingletons.sendIcon)
            }
        }
    }

    // Shown only while showClub is set and the club is known. A changed club from the dialog
    // replaces club.value, which ChatView also reads.
    club.value?.takeIf { showClub }?.let { current ->
        ClubInfoDialog(current, session, nav, scope, { showClub = false }) { club.value = it }
    }
    if (showCommands) {
        // The commands listed depend on the reader's role in the club and on whether this is a
        // club chat.
        ChatCommandsDialog(ChatCommand.availableFor(club.value?.role, chat is MessageTarget.Club)) { showCommands = false }
    }
    selectedText.value?.let { words ->
        AlertDialog(
            onDismissRequest = { selectedText.value = null },
            text = { SelectionContainer { Text(words) } },
            confirmButton = { TextButton(onClick = { selectedText.value = null }, content = FriendsViewsSingletons.doneButton) },
        )
    }
    // The confirm button clears ready before sending, so the dialog closes whether or not sending
    // goes on to work.
    ready.value?.let { file ->
        // A file waits here for the reader to say it may go.
        AlertDialog(
            onDismissRequest = { ready.value = null },
            title = FriendsViewsSingletons.sendThisFileLabel,
            text = { Text(ReactionFormatter.buildSendNotice(file.file.name, file.file.length(), file.limits?.file)) },
            confirmButton = { TextButton(onClick = { ready.value = null; sendFileAttachment(session, chat, controller, file) }, content = FriendsViewsSingletons.sendButton) },
            dismissButton = { TextButton(onClick = { ready.value = null }, content = FriendsViewsSingletons.cancelSendButton) },
        )
    }
    choosingBook?.let { withFile ->
        ChooseBookDialog(
            if (withFile) Localizer.localize("Send a Book with Its File") else Localizer.localize("Share a Book"),
            withFile,
            dismiss = { choosingBook = null },
        ) { record ->
            choosingBook = null
            // A book sent with its file goes on to the formats dialog; otherwise it is queued at
            // once as details only, the false flag marking it as without a file.
            if (withFile) {
                formatsFor = record
            } else {
                session.enqueueMessage(OutgoingMessage.MessageContent.Book(record.title, record.authors, false), chat) {
                    shareBook(controller, record, chat)
                }
            }
        }
    }
    formatsFor?.let { record ->
        ChooseFormatsDialog(record, dismiss = { formatsFor = null }) { files, withNotes ->
            formatsFor = null
            val selection = BookToSend(record, files, withNotes)
            session.enqueueMessage(OutgoingMessage.MessageContent.Book(record.title, record.authors, true), chat) { progress ->
                PollProgressLambda(controller, selection, chat, noRoom).runSuspend(progress)
                    ?: throw IOException(Localizer.localize("The server has too little room for it now. You can send the book's details without its file."))
            }
        }
    }
    noRoom.value?.let { selection ->
        AlertDialog(
            onDismissRequest = { noRoom.value = null },
            text = FriendsViewsSingletons.tooLittleRoomLabel,
            confirmButton = {
                TextButton(onClick = {
                    noRoom.value = null
                    session.enqueueMessage(OutgoingMessage.MessageContent.Book(selection.record().title, selection.record().authors, false), chat) {
                        shareBook(controller, selection.record(), chat)
                    }
                }, content = FriendsViewsSingletons.sendWithoutFileButton)
            },
            dismissButton = { TextButton(onClick = { noRoom.value = null }, content = FriendsViewsSingletons.cancelNoFileButton) },
        )
    }
    if (asking) {
        // Null in a friend chat, and then submitting creates no poll.
        val clubId = (chat as? MessageTarget.Club)?.id
        AskPollDialog(dismiss = { asking = false }) { question, answers, several, hours ->
            if (clubId != null) scope.launch {
                // runSuspended wraps the poll call; this screen does not read its result.
                session.runSuspended { PollApi.createPoll(session.client, clubId, question, answers, several, hours) }
            }
        }
    }
}

/**
 * Sends what is in the box: a slash command runs here; anything else goes out through the queue,
 * telling the members named with @ (everyone with @all, from the club's admins) and carrying the
 * clubs and messages chosen with % and #.
 */
private fun sendDraft(
    scope: CoroutineScope, host: ChatView, session: ReadersSession, chat: MessageTarget, draft: MutableState<String?>,
    club: ReadersClub?, refs: MutableState<List<ReadersMessageRef>>,
) {
    // Leading and trailing spaces are trimmed. A blank box returns without clearing draft, so
    // whitespace stays where it was.
    val words = draft.value.orEmpty().trim()
    if (words.isEmpty()) return
    // The box is cleared before the coroutine starts, so it empties at once, even when the words
    // turn out to be a command.
    draft.value = ""
    // In a friend chat the member list is empty. Whether @all may reach everyone is decided by
    // isManager.
    val (mentions, everyone) = PersonMentions.mentionedIds(words, club?.memberDetails.orEmpty().map { it.person }, club?.isManager == true)
    val chosen = MessageRefParser.refsInText(refs.value, words)
    // References are always cleared, so the next message starts with none, even if these words are
    // handled as a command.
    refs.value = emptyList()
    scope.launch {
        // When ClubCommands handles the words as a command, nothing is queued.
        if (ClubCommands(host).handleInput(words)) return@launch
        session.enqueueMessage(OutgoingMessage.MessageContent.Words(words), chat) {
            // The queued Words entry is shown at once; this block makes the actual send with the
            // mentions and the chosen references.
            session.client.sendMessageWithMentions(words, chat, mentions, everyone, chosen)
        }
    }
}

/** The notice the readers' session has for the reader, with a button that puts it away. */
@Composable
internal fun StatusNotice(session: ReadersSession) {
    // statusMessage comes before unlockNotice; when both are null, nothing is drawn.
    val notice = session.statusMessage ?: session.unlockNotice ?: return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(notice, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        // OK clears only the notice being shown, so an unlockNotice behind a statusMessage appears
        // next.
        TextButton(onClick = {
            if (session.statusMessage != null) session.statusMessage = null else session.unlockNotice = null
        }, content = FriendsViewsSingletons.okButton)
    }
}

/**
 * One message of the chat: who wrote it, its words and attachment, and its actions in a menu
 * (copy, select, share, recall, report, hide, delete), with "Reply…" for another's message.
 */
@Composable
internal fun messageRow(
    controller: LibraryController,
    message: ReadersMessage,
    target: MessageTarget,
    sender: ReadersPerson,
    actions: List<LoanAction>,
    isSelected: Boolean,
    onSendText: SubmitTextHandler,
    onAction: MessageActionHandler,
    audioPath: SetTextAction?,
    onReportClub: ReportClubAction,
    onOpenRef: MessageRefHandler,
) {
    // Each row keeps its own menu, reply dialog and reply text, so opening one row's menu leaves
    // the others closed.
    var menu by remember { mutableStateOf(false) }
    var replying by remember { mutableStateOf(false) }
    var reply by remember { mutableStateOf("") }
    // A selected row gets a faint primary tint; the others use the surface colour.
    val highlight = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surface
    androidx.compose.material3.Surface(color = highlight) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp)) {
            // Only messages from others show the writer; a click on the writer calls
            // onReportClub.sendReport().
            if (!message.mine) {
                Row(
                    Modifier.clickable { onReportClub.sendReport() }.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ReaderAvatar(sender.id, sender.name, sender.icon, 22.dp)
                    Text(sender.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    // A recalled message is checked before a hidden one, so a message that is both
                    // shows "Recalled".
                    when {
                        message.recalled == true -> Text(Localizer.localize("Recalled"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        message.hidden == true -> Text(Localizer.localize("Hidden by the club's admins"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        else -> {
                            ReadersMessageItem(message, message.id.toLong()) { ref -> onOpenRef.openMessage(ref) }
                            MessageAttachment(message, target, MaterialTheme.colorScheme.onSurface)
                        }
                    }
                    // The words of a message the reader recalled can go back into the box.
                    if (audioPath != null) {
                        TextButton(onClick = { audioPath.assignText() }) { Text(Localizer.localize("Write It Again")) }
                    }
                }
                // The menu button appears when there are actions, or when the message is from
                // someone else, which always has Reply unless it is recalled or hidden.
                if (actions.isNotEmpty() || !message.mine) {
                    Box {
                        IconButton(onClick = { menu = true }, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Outlined.MoreHoriz, Localizer.localize("More"))
                        }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            // Reply is offered only for another's message that is still visible.
                            if (!message.mine && message.recalled != true && message.hidden != true) {
                                DropdownMenuItem(text = { Text(Localizer.localize("Reply…")) }, onClick = { menu = false; replying = true })
                            }
                            if (LoanAction.share in actions) {
                                DropdownMenuItem(text = { Text(Localizer.localize(LoanAction.share.title)) }, onClick = { menu = false; onAction.handleAction(LoanAction.share) })
                            }
                            for ((action, label) in MessageActions.labelActions(actions)) {
                                DropdownMenuItem(
                                    text = { Text(label, color = if (action.destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface) },
                                    onClick = { menu = false; onAction.handleAction(action) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // Send stays disabled while the reply is blank. The reply goes through onSendText with false,
    // and the text is cleared after it.
    if (replying) {
        AlertDialog(
            onDismissRequest = { replying = false },
            title = { Text(Localizer.localize("Reply to %1\$@", sender.name)) },
            text = { OutlinedTextField(reply, { reply = it }, Modifier.fillMaxWidth().widthIn(min = 360.dp), minLines = 2) },
            confirmButton = {
                TextButton(onClick = { replying = false; onSendText.onSubmit(reply, false); reply = "" }, enabled = reply.isNotBlank(), content = FriendsViewsSingletons.sendButton)
            },
            dismissButton = { TextButton(onClick = { replying = false }, content = FriendsViewsSingletons.cancelSendButton) },
        )
    }
}

/** Opens the words of [text] in the select-text box of the chat. */
internal fun setSelectedText(state: MutableState<String?>, text: String) {
    state.value = text
}

/** Recalls the reader's own [message]; its words are kept by id, so they can be written again. */
internal fun recallMessage(
    scope: CoroutineScope,
    session: ReadersSession,
    target: MessageTarget,
    namesById: MutableState<Map<Int, String>>,
    messages: MutableState<List<ReadersMessage>>,
    message: ReadersMessage,
) {
    scope.launch {
        // Nothing changes on this screen unless deliverMessage returns true.
        if (!session.deliverMessage(message, target)) return@launch
        // The words are stored under the message id before the message is marked recalled, so they
        // can be written again.
        namesById.value = namesById.value + (message.id to message.text)
        // Only the recalled message is replaced, and the order is kept.
        messages.value = messages.value.map { if (it.id == message.id) it.copyRecalled() else it }
    }
}

/** Hides another member's [message] in the club, as its admins may. */
internal fun hideMessage(
    scope: CoroutineScope,
    club: MutableState<ReadersClub?>,
    session: ReadersSession,
    messages: MutableState<List<ReadersMessage>>,
    message: ReadersMessage,
) {
    // The club id comes from this chat's club and then from the message; without either, nothing
    // is sent.
    val clubId = club.value?.id ?: message.club ?: return
    scope.launch {
        // A null result from runSuspended means the call failed, and the message stays as it is.
        session.runSuspended { session.client.hideMessage(message.id, clubId) } ?: return@launch
        messages.value = messages.value.map { if (it.id == message.id) it.copyHidden() else it }
    }
}

/** Deletes [message] from the club for good, as the service's administrators may. */
internal fun deleteMessage(
    scope: CoroutineScope,
    club: MutableState<ReadersClub?>,
    session: ReadersSession,
    target: MessageTarget,
    messages: MutableState<List<ReadersMessage>>,
    pending: MutableState<List<ReadersMessage>>,
    message: ReadersMessage,
) {
    val clubId = club.value?.id ?: message.club ?: return
    scope.launch {
        // Only after the server accepts does the message leave the shown list, the pending list
        // and the local store.
        session.runSuspended { session.client.deleteClubMessage(message.id, clubId) } ?: return@launch
        messages.value = messages.value.filterNot { it.id == message.id }
        pending.value = pending.value.filterNot { it.id == message.id }
        session.messageStore.deleteMessage(message.id, target)
    }
}

/**
 * Opens what [ref] points to: a message of this chat is shown among the messages around it, a
 * message of another club or a club opens that club's chat, and a person opens their page.
 */
internal fun openReferencedMessage(
    scope: CoroutineScope,
    session: ReadersSession,
    target: MessageTarget,
    nav: NavigationState,
    library: LibraryController,
    club: MutableState<ReadersClub?>,
    page: MutableState<Int>,
    messages: MutableState<List<ReadersMessage>>,
    pending: MutableState<List<ReadersMessage>>,
    since: MutableState<Long>,
    count: MutableState<Int>,
    ref: ReadersMessageRef,
) {
    when (ref.kind) {
        "message" -> {
            // A reference with no club, or to this same club, belongs to this chat; for example, a
            // reference to club 7 opened in club 7's chat counts as this chat.
            val inThisChat = ref.club == null || (target is MessageTarget.Club && target.id == ref.club)
            if (inThisChat) {
                scope.launch {
                    // The page around the referenced message is merged by id and sorted, so
                    // messages already held are not repeated.
                    val around = session.getMessagesPage(target, ref.id)
                    if (around.isNotEmpty()) {
                        messages.value = (messages.value + around).distinctBy { it.id }.sortedWith(MessageIdComparator())
                        page.value = page.value + 1
                        // since takes the first id of the loaded page, and count takes the new
                        // total of held messages.
                        since.value = around.first().id.toLong()
                        count.value = messages.value.size
                    } else {
                        library.showMessage(Localizer.localize("This message is no longer there."))
                    }
                }
            } else {
                // A message in another club opens that club's chat at the message. Its title comes
                // from the club's known name, then the reference's name, then its text.
                val clubId = ref.club ?: return
                val name = session.clubs.firstOrNull { it.id == clubId }?.name ?: ref.name ?: ref.text
                nav.addItem(DesktopScreen.Chat(MessageTarget.Club(clubId), name, ref.id))
            }
        }
        "club" -> {
            // The club's own chat is opened; a club the reader is not in is shown to join first.
            val known = session.clubs.firstOrNull { it.id == ref.id }
            if (known != null) nav.addItem(DesktopScreen.Chat(MessageTarget.Club(ref.id), known.name))
            else scope.launch { session.fetchClub(ref.id)?.let { club.value?.let { _ -> }; nav.addItem(DesktopScreen.Chat(MessageTarget.Club(it.id), it.name)) } }
        }
        else -> {
            // A person: their page within this club, when there is one.
            val person = club.value?.memberDetails?.firstOrNull { it.person.id == ref.id }?.person
                ?: session.friends?.friends?.firstOrNull { it.id == ref.id }
                ?: ReadersPerson(id = ref.id, name = ref.name ?: ref.text.removePrefix("@"))
            // The club is passed to the member page only when the reader manages it.
            nav.addItem(DesktopScreen.Member(person, club.value?.name, club.value?.takeIf { it.isManager }))
        }
    }
}

/**
 * Replies to [message] with [text], the reply pointing back to it; [flag] also mentions everyone
 * in a club. The reply joins [sent] once the server has it.
 */
internal fun sendSubmittedText(
    library: LibraryController,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    session: ReadersSession,
    pending: MutableState<List<ReadersMessage>>,
    sent: MutableState<List<ReadersMessage>>,
    message: ReadersMessage,
    text: String,
    flag: Boolean,
) {
    val words = text.trim()
    // A reply is ignored while another is being sent, so only one runs at a time.
    if (words.isEmpty() || sending.value) return
    // A club message is answered in the club; another's direct message in the chat with them.
    val target = message.club?.let { MessageTarget.Club(it) } ?: message.from?.takeIf { !message.mine }?.let { MessageTarget.Friend(it.id) } ?: return
    // The people named with @: the club's members as known, and the writer answered.
    val club = message.club?.let { id -> session.clubs.firstOrNull { it.id == id } }
    // The writer being answered is added to the people who can be mentioned, so naming them with @
    // works even in a friend chat.
    val (mentions, everyone) = PersonMentions.mentionedIds(words, club?.memberDetails.orEmpty().map { it.person } + listOfNotNull(message.from), club?.isManager == true)
    // sending is set before the launch and cleared at the end on both paths.
    sending.value = true
    scope.launch {
        val reply = session.runSuspended {
            // The flag or an @all from a manager tells everyone; the reply carries a reference to
            // the message it answers.
            session.client.sendMessageWithMentions(words, target, mentions, flag || everyone, listOf(ReadersMessageRef.fromMessage(message)))
        }
        if (reply != null) {
            // The reply joins sent by id and in order, and leaves pending if it was there.
            sent.value = (sent.value + reply).distinctBy { it.id }.sortedWith(MessageIdComparator())
            pending.value = pending.value.filterNot { it.id == reply.id }
        } else {
            // On failure, the session's error message is passed to reportError.
            library.reportError(session.errorMessage)
        }
        sending.value = false
    }
}

/** Sends a photo or file once it is ready, through the session's queue of outgoing messages. */
internal fun sendFileAttachment(session: ReadersSession, target: MessageTarget, library: LibraryController, ready: ReadyToSend) {
    // ask sends the file as a file with its name and size; otherwise it is sent as a photo.
    val content = if (ready.ask) {
        OutgoingMessage.MessageContent.File(ready.file.name, ready.file.length())
    } else {
        OutgoingMessage.MessageContent.Photo(ready.file)
    }
    session.enqueueMessage(content, target) { progress ->
        library.sendFile(ready.file, target, progress) ?: throw IOException(Localizer.localize("The file could not be sent."))
    }
}

/** Keeps a file that must be confirmed before it is sent. */
internal fun setPendingDraft(draft: MutableState<ReadyToSend?>, ready: ReadyToSend) {
    draft.value = ready
}

/**
 * What the chat offers the club's slash commands ([ClubCommands]): the club and its messages, the
 * box, notices, and the club's admin calls through [ClubApiAdapter].
 */
internal class ChatView(
    private val chat: MessageTarget,
    private val session: ReadersSession,
    private val nav: NavigationState,
    private val scope: CoroutineScope,
    private val club: MutableState<ReadersClub?>,
    private val messages: MutableState<List<ReadersMessage>>,
    private val draft: MutableState<String?>,
    private val onHelp: () -> Unit,
    private val onPoll: () -> Unit,
    private val onInfo: () -> Unit,
) : ClubChatHost {
    /**
     * These getters read the holders on every access, so commands always see the current club and
     * messages.
     */
    override val currentClub: ReadersClub? get() = club.value
    override val currentClubMessages: List<ReadersMessageRef>
        get() = messages.value.map { ReadersMessageRef.fromMessage(it) }
    override val clubApi: ClubApi?
        get() = (chat as? MessageTarget.Club)?.let { ClubApiAdapter(session.client, it.id) }

    override fun replaceDraft(text: String) {
        draft.value = text
    }

    override fun sendWords(words: String, emote: Boolean) {
        // Blank words are dropped; otherwise they are queued like a typed message, with emote or
        // @all telling everyone.
        if (words.isBlank()) return
        // An announcement tells everyone; the members named with @ are told in any case.
        val (mentions, everyone) = PersonMentions.mentionedIds(words, club.value?.memberDetails.orEmpty().map { it.person }, club.value?.isManager == true)
        session.enqueueMessage(OutgoingMessage.MessageContent.Words(words), chat) {
            session.client.sendMessageWithMentions(words, chat, mentions, emote || everyone)
        }
    }

    override fun postNotice(words: String) {
        // Empty words post nothing; other words are localized before being shown.
        if (words.isNotEmpty()) session.statusMessage = Localizer.localize(words)
    }

    override fun leaveCurrentClub() {
        val current = club.value ?: return
        // The view goes back only after leaveClub returns.
        scope.launch {
            session.leaveClub(current)
            nav.removeLastItem()
        }
    }

    override fun requestRefresh() {
        val current = club.value ?: return
        // A null refresh keeps the club as it was.
        scope.launch { session.refreshClub(current)?.let { club.value = it } }
    }

    override fun showHelp() = onHelp()

    override fun showClubInfo() = onInfo()

    override fun startPoll() = onPoll()

    override fun openPerson(person: ReadersPerson) {
        nav.addItem(DesktopScreen.Member(person, club.value?.name, club.value?.takeIf { it.isManager }))
    }

    override fun postRulesNotice(club: ReadersClub) {
        // The notice is the localized rules title, a line break, and the club's rules or the
        // default rules.
        session.statusMessage = Localizer.localize(ClubCommands.rulesTitle(club.name)) + "\n" + ClubCommands.rulesOrDefault(club.rules)
    }

    override fun openMessage(number: Int) {
        messages.value = messages.value.map { if (it.id == number) it.copyHidden() else it }
    }

    override fun suggestClubs(prefix: String) {
        // Puts "%" and the prefix in the box; the next recomposition parses it and offers matching
        // clubs, with the caret at the end.
        draft.value = "%$prefix"
    }

    override fun showError(words: String) {
        // "/lend title": the books of the library whose title starts so are offered on the friend's page.
        if (chat is MessageTarget.Friend) {
            val friend = session.friends?.friends?.firstOrNull { it.id == chat.id } ?: return
            nav.addItem(DesktopScreen.Friend(friend))
        }
        // These words are posted as they are, without localizing, unlike postNotice.
        if (words.isNotBlank()) session.statusMessage = words
    }

    override fun showHint(words: String) {
        // "/borrow title": the friend's page lists what they read lately, to ask for.
        showError(words)
    }

    override fun switchClub(club: ReadersClub) {
        // Replaces the club that every getter and command reads from then on.
        this.club.value = club
    }

    override fun showPrompt(words: String) {
        session.statusMessage = Localizer.localize(words)
    }

    override fun removeMember(person: ReadersPerson) {
        val current = club.value ?: return
        scope.launch {
            // After a successful removal, a notice is posted and the club is refreshed so its
            // member list no longer shows the person.
            session.runSuspended { session.client.removeMember(person.id, current.id) } ?: return@launch
            session.statusMessage = Localizer.localize("%1\$@ is out of the club.", person.name)
            session.refreshClub(current)?.let { club.value = it }
        }
    }

    override fun openMenu() {
        // Opens the history search for this chat, titled with the club's name, or with nothing in
        // a friend chat.
        nav.addItem(DesktopScreen.ChatHistory(chat, club.value?.name ?: "", ""))
    }
}

/** Search across every chat's history on this computer. */
@Composable
fun ChatsSearchScreen() {
    val controller = LocalAppState.current
    val session = controller.readersSession
    val nav = LocalActions.current
    var query by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<MessageMatch>>(emptyList()) }
    LaunchedEffect(query) {
        // Each keystroke changes query and restarts this effect, which cancels the delay, so the
        // search runs only 250 ms after the last change. No database gives an empty result.
        delay(250)
        found = session.messageStore.database()?.search(query) ?: emptyList()
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Search Chats"))
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(16.dp), placeholder = FriendsViewsSingletons.searchForClubsLabel, singleLine = true)
        // Matching people and clubs are worked out on each recomposition from the session's data
        // and listed above the message matches.
        val people = com.garrelia.core.readers.MessagePreviewSearch.searchItems(query, session.conversations, session.friends, session.clubs)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
            items(people) { recipient ->
                Text(
                    recipient.label(),
                    Modifier.fillMaxWidth().clickable { nav.addItem(DesktopScreen.Chat(recipient.key(), recipient.label())) }.padding(vertical = 8.dp),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The key joins the chat and the message id, so equal ids from different chats do not
            // clash.
            items(found, key = { "${it.chat}-${it.message.id}" }) { match ->
                Column(Modifier.fillMaxWidth().clickable { nav.addItem(DesktopScreen.Chat(match.chat, match.message.from?.name ?: "", match.message.id)) }.padding(vertical = 6.dp)) {
                    Text(match.message.from?.name.orEmpty(), fontWeight = FontWeight.SemiBold)
                    Text(match.snippet, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** The messages of one chat that hold [words], from the history on this computer. */
@Composable
fun ChatHistoryScreen(chat: MessageTarget, title: String, words: String) {
    val controller = LocalAppState.current
    val session = controller.readersSession
    val nav = LocalActions.current
    // Starts with the words the screen was opened with, and is kept for as long as the chat stays
    // the same.
    var query by remember(chat) { mutableStateOf(words) }
    var found by remember(chat) { mutableStateOf<List<ReadersMessage>>(emptyList()) }
    var day by remember(chat) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(chat, query) {
        // The whole history is fetched into the store first, a page at a time.
        session.refreshMessages(chat)
        delay(250)
        // Searches only this chat with a default MessageFilter, keeping only the messages of the
        // matches.
        found = session.messageStore.database()?.search(query, chat, MessageFilter())?.map { it.message } ?: emptyList()
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(if (title.isBlank()) Localizer.localize("Search Chat History") else Localizer.localize("Search “%1\$@”", title))
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(16.dp), singleLine = true)
        // Going to a day: the chat opens at its first message then or after.
        Row(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Parses the text as an ISO date at the start of that day in the system zone; text
            // that does not parse gives null, which disables Go.
            val start = runCatching { LocalDate.parse(day.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant() }.getOrNull()
            OutlinedTextField(day, { day = it }, Modifier.widthIn(max = 240.dp), singleLine = true, label = { Text(Localizer.localize("Go to Date")) }, placeholder = { Text("YYYY-MM-DD") })
            // Loads the message from that moment on and opens the chat at its id.
            TextButton(enabled = start != null, onClick = { scope.launch { LoadMessageAndDeliver({ nav.addItem(DesktopScreen.Chat(chat, title, it.id)) }, session, chat, start).invoke(this) } }, content = ChatHistoryLambdas.goLabel)
        }
        val rows = MessageItemContent(found, nav)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(found.size) { index ->
                Box(Modifier.clickable { nav.addItem(DesktopScreen.Chat(chat, title, found[index].id)) }) {
                    rows.renderItem(this@items, index)
                }
            }
        }
    }
}

/** A message shown on its own: its writer (a click opens [onOpen] with them), words and attachment. */
@Composable
internal fun MessageItem(message: ReadersMessage, onOpen: (ReadersPerson) -> Unit) {
    // A message with no writer has no header and no attachment, only its words.
    val from = message.from
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (from != null) {
            Row(Modifier.clickable { onOpen(from) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ReaderAvatar(from.id, from.name, from.icon, 24.dp)
                ReaderName(from.name, fontWeight = FontWeight.SemiBold)
                message.at?.let { Text(ReactionFormatter.formatTimestamp(it), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
            }
        }
        MessageWords(message, MaterialTheme.colorScheme.onSurface) { }
        // The attachment is drawn as if in the writer's own chat.
        if (from != null) MessageAttachment(message, MessageTarget.Friend(from.id), MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * About the club: what it is, its rules and members, and what the reader may do in it: read a
 * book together, search its history, invite friends, ask to be an admin, change it, leave it or
 * delete it.
 */
@Composable
private fun ClubInfoDialog(club: ReadersClub, session: ReadersSession, nav: NavigationState, pageScope: CoroutineScope, dismiss: () -> Unit, changed: (ReadersClub) -> Unit) {
    // This scope belongs to the dialog. Leave and delete use pageScope instead, because they close
    // the dialog first, and that cancels this scope.
    val scope = rememberCoroutineScope()
    var inviting by remember { mutableStateOf(false) }
    var changing by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // The editable text and the open setting start from the club and are kept while its id stays
    // the same.
    var about by remember(club.id) { mutableStateOf(club.about) }
    var open by remember(club.id) { mutableStateOf(club.open) }
    // The ids invited in this dialog; each one's Invite button is disabled once the id is added.
    val invited = remember(club.id) { mutableStateOf<Set<Int>>(emptySet()) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(club.name) },
        text = {
            Column(Modifier.widthIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (club.about.isNotBlank()) Text(club.about)
                Text(Localizer.localize("%1\$@ members", club.members), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(ClubCommands.rulesOrDefault(club.rules), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { dismiss(); nav.addItem(DesktopScreen.ReadingTogether(club.id, club.name)) }, content = ReadingTogetherLambdas.readTogetherTitle)
                TextButton(onClick = { dismiss(); nav.addItem(DesktopScreen.ChatHistory(MessageTarget.Club(club.id), club.name, "")) }, content = ClubPageSingletons.searchChatHistoryLabel)
                if (club.isManager) TextButton(onClick = { inviting = true }, content = ClubPageSingletons.inviteFriendsLabel)
                if (!club.isManager && club.joined) TextButton(onClick = { dismiss(); nav.addItem(DesktopScreen.AskToBeAdmin(club)) }, content = ClubPageSingletons.askAdminLabel)
                if (club.isManager) TextButton(onClick = { changing = true }, content = ClubPageSingletons.changeClubLabel)
                // After an admin request is handled, the club is refreshed and passed on through
                // changed.
                AdminRequestsSection(club) { scope.launch { session.refreshClub(club)?.let(changed) } }
                if (club.joined) TextButton(onClick = { leaving = true }, content = ClubPageSingletons.leaveClubLabel)
                // Delete is offered to the club's owner or to a superuser.
                if (club.isOwner || session.isSuperuser) TextButton(onClick = { deleting = true }, content = ClubPageSingletons.deleteClubButton)
            }
        },
        confirmButton = { TextButton(onClick = dismiss, content = ClubPageSingletons.doneButton) },
    )
    if (inviting) {
        AlertDialog(
            onDismissRequest = { inviting = false },
            title = ClubPageSingletons.inviteFriendsTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Lists friends not already members. When memberDetails is null, the
                    // comparison is false and no friend is listed.
                    session.friends?.friends.orEmpty().filter { friend -> club.memberDetails?.none { it.person.id == friend.id } == true }.forEach { friend ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(friend.name, Modifier.weight(1f))
                            TextButton(onClick = { scope.launch { InvitePerson(session, friend, club, invited) } }, enabled = friend.id !in invited.value, content = ClubPageSingletons.inviteButton)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { inviting = false }, content = ClubPageSingletons.confirmDoneButton) },
        )
    }
    if (changing) {
        AlertDialog(
            onDismissRequest = { changing = false },
            title = ClubPageSingletons.changeClubTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(about, { about = it }, Modifier.fillMaxWidth(), label = ClubPageSingletons.aboutPromptTitle, minLines = 3)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        androidx.compose.material3.Checkbox(open, { open = it })
                        Text(Localizer.localize("Anyone May Join"))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    changing = false
                    scope.launch { session.runSuspended { ClubLoader(session, club, about.trim(), open) }?.let(changed) }
                }, content = ClubPageSingletons.saveButton)
            },
            dismissButton = { TextButton(onClick = { changing = false }, content = ClubPageSingletons.cancelEditButton) },
        )
    }
    if (leaving) {
        AlertDialog(
            onDismissRequest = { leaving = false },
            title = { Text(club.name) },
            confirmButton = {
                TextButton(onClick = {
                    leaving = false
                    dismiss()
                    pageScope.launch { ClubSaveCoroutine(session, club).runSuspend(this); nav.removeLastItem() }
                }, content = ClubPageSingletons.leaveClubConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { leaving = false }, content = ClubPageSingletons.cancelButton) },
        )
    }
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            text = ClubPageSingletons.deleteWarningText,
            confirmButton = {
                TextButton(onClick = {
                    deleting = false
                    dismiss()
                    pageScope.launch { session.deleteClub(club); nav.removeLastItem() }
                }, content = ClubPageSingletons.deleteClubConfirmButton)
            },
            dismissButton = { TextButton(onClick = { deleting = false }, content = ClubPageSingletons.cancelDeleteButton) },
        )
    }
}
