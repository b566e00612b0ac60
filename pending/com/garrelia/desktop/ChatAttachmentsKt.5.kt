package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.PollActions
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersPoll
import kotlinx.coroutines.delay
import androidx.compose.material3.Text as TextLabel

// The poll card shown under a chat message: keeps the poll fresh, lists its options and lets the
// reader vote on them.
@Composable
private fun renderPollCard(message: ReadersMessage, clubId: Int, onColor: Color) {
    val session = appStateLocal.current.navigationState
    val scope = rememberCoroutineScope()
    // A message without a poll id in its attachment renders nothing, and no polling starts.
    val pollId = message.attachment?.poll ?: return
    val pollState = remember { mutableStateOf<ReadersPoll?>(null) }
    val selectedIndices = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    // Keyed on pollId, so the loop restarts for a different poll and is cancelled when the card
    // leaves composition.
    LaunchedEffect(pollId) {
        // Reload the poll every 30 seconds; failed loads keep the last known state.
        while (true) {
            runCatching { session.client.getPoll(pollId, clubId) }.getOrNull()
                ?.let { pollState.setPollState(it) }
            delay(30000L)
        }
    }
    val poll = pollState.getPoll()
    // Until the first load succeeds, options come from the attachment text alone, so there are no
    // counts, shares or own votes to show yet.
    val options: List<ReadersPoll.Option> = poll?.options
        ?: (message.attachment?.options ?: emptyList()).map { ReadersPoll.Option(it) }
    // Same fallback for the mode: the loaded poll wins, then the attachment, and single choice if
    // neither says.
    val multiple = poll?.multiple ?: (message.attachment?.multiple ?: false)
    // Voting and the menu actions both depend on busy, so a running poll action hides the vote
    // rows and limits the menu.
    val canVote = PollActions.canVote(poll, busy.getBusy())
    val actions = PollActions.availableActions(poll, busy.getBusy())
    // On the reader's own messages the accent uses the content colour instead of the theme
    // primary.
    val bar = if (message.mine) onColor else MaterialTheme.colorScheme.primary
    Column(
        modifier = Modifier.width(300.dp).padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextLabel(
                text = if (multiple) {
                    Localizer.localize("Poll, several answers")
                } else {
                    Localizer.localize("Poll")
                },
                modifier = Modifier.weight(1f),
                color = onColor.copy(alpha = 0.8f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
            // The menu button is shown only when at least one action is available.
            if (actions.isNotEmpty()) {
                // The Box anchors the dropdown to the icon button.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(
                        onClick = { menuOpen.openPollMenu() },
                        modifier = Modifier.size(28.dp),
                    ) {
                        pollMoreIcon(onColor)
                    }
                    DropdownMenu(
                        expanded = menuOpen.isOpen(),
                        onDismissRequest = { menuOpen.closePollMenu() },
                    ) {
                        pollOptionsMenu(
                            actions,
                            poll,
                            scope,
                            session,
                            pollId,
                            clubId,
                            menuOpen,
                            selectedIndices,
                            busy,
                            sending,
                            pollState,
                        )
                    }
                }
            }
        }
        options.forEachIndexed { index, option ->
            val chosen = poll?.mine?.contains(index) == true
            if (canVote) {
                val selected = index in selectedIndices.getSelectedIndices()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(onColor.copy(alpha = 0.1f))
                        .clickable(enabled = !sending.isSending()) {
                            togglePollOption(
                                multiple,
                                selected,
                                index,
                                selectedIndices,
                                poll,
                                scope,
                                sending,
                                session,
                                pollId,
                                clubId,
                                pollState,
                                busy,
                            )
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextLabel(
                        text = if (multiple) {
                            // Only multiple choice shows a checked state; single choice always
                            // shows the same marker.
                            if (selected) "☑" else "☐"
                        } else {
                            "○"
                        },
                        modifier = Modifier.padding(end = 10.dp),
                        color = bar,
                    )
                    TextLabel(text = option.text, modifier = Modifier.weight(1f), color = onColor)
                }
            } else {
                // Without a loaded poll there is no share, and the row is drawn without a result
                // bar.
                val share = if (poll != null) PollActions.optionShare(option, poll) else null
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(onColor.copy(alpha = 0.08f)),
                ) {
                    if (share != null) {
                        // A bar showing this option's share of the vote, drawn behind the row.
                        Box(modifier = Modifier.matchParentSize()) {
                            // share is a fraction of the row width, so 0.4 fills 40% of it; the
                            // reader's own choice gets a stronger tint (0.3 against 0.18).
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(share.toFloat())
                                    .testTag("pollShare")
                                    .background(bar.copy(alpha = if (chosen) 0.3f else 0.18f)),
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextLabel(
                            text = option.text,
                            color = onColor,
                        )
                        if (chosen) {
                            TextLabel(
                                text = " ✓",
                                color = bar,
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        val percent = PollActions.optionPercentLabel(option, poll!!)
                        if (percent != null) {
                            TextLabel(
                                text = percent,
                                color = onColor.copy(alpha = 0.8f),
                            )
                        }
                    }
                }
            }
        }
        // Only multiple choice needs an explicit Vote button; it stays disabled with no selection
        // or while a send is running.
        if (canVote && multiple) {
            Button(
                onClick = {
                    resubmitSelectedOptions(
                        selectedIndices,
                        poll,
                        scope,
                        sending,
                        session,
                        pollId,
                        clubId,
                        pollState,
                        busy,
                    )
                },
                enabled = selectedIndices.getSelectedIndices().isNotEmpty() && !sending.isSending(),
            ) {
                TextLabel(text = Localizer.localize("Vote"))
            }
        }
        // The status line appears only after the poll has loaded.
        if (poll != null) {
            TextLabel(
                text = PollActions.statusLine(poll),
                color = onColor.copy(alpha = 0.8f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
