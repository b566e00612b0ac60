package com.garrelia.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.PollActions
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersPoll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text as Label

/** Fetches the attachment of [message] in the background. */
private fun openAttachment(scope: CoroutineScope, chat: ReadersChatClient, message: ReadersMessage) {
    scope.launch { downloadAttachment(chat, message) }
}

/** Imports a received book into the library. */
private fun importBook(chat: ReadersChatClient, bytes: ByteArray) {
    importBookBytes(chat, bytes)
}

@Composable
private fun RowScope.importingLabel(record: BookRecord) {
    Label(Localizer.localize("Import into \u201c%1$@\u201d\u2026", record.title))
}

/**
 * Sends [votes] for the poll and stores the poll the server returns.
 * Does nothing while a submission is still running.
 */
private fun submitVotes(
    poll: ReadersPoll?,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    readers: ReadersApi,
    chatId: Int,
    messageId: Int,
    pollState: MutableState<ReadersPoll?>,
    revoting: MutableState<Boolean>,
    selection: MutableState<Set<Int>>,
    votes: List<Int>
) {
    // A second call while a vote is in flight is dropped, so repeated clicks send one request. A
    // null poll sends nothing.
    if (poll != null && !submitting.value) {
        submitting.value = true
        scope.launch {
            val updated = readers.call { readers.vote(chatId, messageId, votes) }
            // A null result keeps the poll already shown rather than clearing it.
            if (updated != null) {
                pollState.value = updated
            }
            // These resets run whether or not the call returned a poll, so a failed vote still
            // unlocks the UI and leaves revote mode.
            submitting.value = false
            revoting.value = false
            selection.value = emptySet()
        }
    }
}

private fun openPollMenu(open: MutableState<Boolean>) {
    open.value = true
}

@Composable
private fun pollMoreIcon(tint: Color) {
    Icon(
        Icons.Outlined.MoreHoriz,
        Localizer.localize("Poll"),
        tint = tint.copy(alpha = 0.8f)
    )
}

private fun closePollMenu(open: MutableState<Boolean>) {
    open.value = false
}

@Composable
private fun ColumnScope.pollOptionsMenu(
    options: List<PollActions.PollAction>,
    poll: ReadersPoll?,
    scope: CoroutineScope,
    readers: ReadersApi,
    chatId: Int,
    messageId: Int,
    open: MutableState<Boolean>,
    selection: MutableState<Set<Int>>,
    revoting: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    pollState: MutableState<ReadersPoll?>
) {
    for (option in options) {
        DropdownMenuItem(
            {
                pollOptionLabel(option)
            },
            remember(option, poll, scope, readers, chatId, messageId) {
                {
                    onPollOptionSelected(
                        option, poll, scope, open, selection, revoting, submitting,
                        readers, chatId, messageId, pollState
                    )
                }
            }
        )
    }
}

@Composable
private fun pollOptionLabel(option: PollActions.PollAction) {
    Label(
        PollActions.Labels.label(option),
        color = if (option == PollActions.PollAction.end) MaterialTheme.colorScheme.error else Color.Unspecified
    )
}

private fun onPollOptionSelected(
    option: PollActions.PollAction,
    poll: ReadersPoll?,
    scope: CoroutineScope,
    open: MutableState<Boolean>,
    selection: MutableState<Set<Int>>,
    revoting: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    readers: ReadersApi,
    chatId: Int,
    messageId: Int,
    pollState: MutableState<ReadersPoll?>
) {
    // The menu closes before the action runs, including the async ones.
    open.value = false
    when (option) {
        PollActions.PollAction.change -> {
            // Start revoting from the options already voted for
            val mine = poll?.mine ?: emptyList()
            selection.value = mine.toSet()
            revoting.value = true
        }

        PollActions.PollAction.takeBack -> {
            // Withdrawing is a vote with no options.
            submitVotes(poll, scope, submitting, readers, chatId, messageId, pollState, revoting, selection, emptyList())
        }

        PollActions.PollAction.end -> {
            // Ending is not gated by the submitting flag. A null result keeps the current poll.
            scope.launch {
                val updated = readers.call { readers.endPoll(chatId, messageId) }
                if (updated != null) {
                    pollState.value = updated
                }
            }
        }
    }
}

/** Toggles an option in the selection, or votes for it right away. */
private fun onPollOptionClick(
    selecting: Boolean,
    selected: Boolean,
    option: Int,
    selection: MutableState<Set<Int>>,
    poll: ReadersPoll?,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    readers: ReadersApi,
    chatId: Int,
    messageId: Int,
    pollState: MutableState<ReadersPoll?>,
    revoting: MutableState<Boolean>
) {
    if (selecting) {
        // For example, with {1, 3} selected, clicking selected option 3 gives {1}, and clicking
        // unselected 2 gives {1, 2, 3}.
        selection.value = if (selected) selection.value - option else selection.value + option
    } else {
        // Outside selection mode, one click votes for that option alone.
        submitVotes(poll, scope, submitting, readers, chatId, messageId, pollState, revoting, selection, listOf(option))
    }
}

/** Votes for the currently selected options. */
private fun onVoteSelectionClick(
    selection: MutableState<Set<Int>>,
    poll: ReadersPoll?,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    readers: ReadersApi,
    chatId: Int,
    messageId: Int,
    pollState: MutableState<ReadersPoll?>,
    revoting: MutableState<Boolean>
) {
    submitVotes(
        poll,
        scope,
        submitting,
        readers,
        chatId,
        messageId,
        pollState,
        revoting,
        selection,
        selection.value.toList()
    )
}
