/*
 * Renders one outgoing entry of a lazy list as an OutgoingRow, with accept and decline invite
 * actions bound to the session and that entry.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garrelia.core.readers.OutgoingMessage

internal class FriendEntryItem(
    private val entries: List<OutgoingMessage>,
    private val session: ReadersSession,
) {
    @Composable
    fun LazyItemScope.renderEntryItem(i: Int) {
        val entry = entries[i]
        OutgoingRow(
            entry,
            AcceptInviteAction(session, entry),
            DeclineInviteAction(session, entry),
        )
    }
}
