/*
 * Renders one message of a lazy list as a message row, working out its sender and permitted
 * actions from the session and the conversation target. It then attaches handlers for sending
 * text, message actions, reporting a club and opening references. Most constructor states are
 * passed straight to those handlers, so they all read and update the same shown and pending lists,
 * club, paging and selection state.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.garrelia.core.readers.MessageActions
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

internal class FriendsMessageItem(
    private val messages: List<ReadersMessage>,
    private val target: MessageTarget,
    private val session: ReadersSession,
    private val controller: LibraryController,
    private val shown: MutableState<List<ReadersMessage>>,
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val pending: MutableState<List<ReadersMessage>>,
    private val clipboard: ClipboardManager,
    private val selectedState: MutableState<String?>,
    private val nameMap: MutableState<Map<Int, String>>,
    private val navigation: ActionDispatcher,
    private val club: MutableState<ReadersClub?>,
    private val senderName: String,
    private val page: MutableState<Int>,
    private val selectedIndex: MutableState<Int?>,
    private val since: MutableState<Long>,
    private val count: MutableState<Int>,
    private val textState: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.renderMessageItem(i: Int) {
        // i must lie within the bounds of messages, or this throws.
        val msg = messages[i]
        // In a direct conversation the other side is known from the target itself
        val friend: ReadersPerson? = if (target is MessageTarget.Friend) {
            // Only the id comes from the target, so the display name is taken from senderName.
            ReadersPerson(id = target.id, name = senderName)
        } else null
        // In a club conversation friend is null, so the sender is resolved from the message and
        // the current user alone.
        val resolver = MessageActions.resolveSender(msg, session.user, friend)
        // The permitted actions depend on the message, the target, the current club state and
        // whether the user is a superuser.
        val actions = MessageActions.actionsFor(msg, target, readClub(club), session.isSuperuser)
        // isSelected compares selectedIndex with the message id rather than a list position, and
        // audioPath is set only when nameMap has an entry for that id.
        messageRow(
            controller = controller,
            message = msg,
            target = target,
            sender = resolver,
            actions = actions,
            isSelected = selectedIndex.value == msg.id,
            onSendText = SubmitTextHandler(msg, controller, scope, sendingState, session, pending, shown),
            onAction = MessageActionHandler(
                clipboard, msg, controller, navigation, resolver, selectedState, scope,
                session, target, nameMap, shown, club, pending,
            ),
            audioPath = nameMap.value[msg.id]?.let { SetTextAction(it, textState) },
            onReportClub = ReportClubAction(msg, navigation, resolver, target, club, senderName),
            onOpenRef = MessageRefHandler(
                scope, session, target, navigation, controller,
                club, page, shown, pending, since, count,
            ),
        )
    }
}
