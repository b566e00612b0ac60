/*
 * Opens a referenced message by forwarding it to openReferencedMessage, together with the scope,
 * session, target, navigation, library and the chat's club, paging and message states.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersMessageRef
import kotlinx.coroutines.CoroutineScope

class MessageRefHandler(
    private val scope: CoroutineScope,
    private val session: ReadersSession,
    private val target: MessageTarget,
    private val nav: NavigationState,
    private val library: LibraryController,
    private val club: androidx.compose.runtime.MutableState<ReadersClub?>,
    private val page: androidx.compose.runtime.MutableState<Int>,
    private val messages: androidx.compose.runtime.MutableState<List<ReadersMessage>>,
    private val pending: androidx.compose.runtime.MutableState<List<ReadersMessage>>,
    private val since: androidx.compose.runtime.MutableState<Long>,
    private val count: androidx.compose.runtime.MutableState<Int>,
) {
    fun openMessage(ref: ReadersMessageRef) {
        // The arguments follow openReferencedMessage's parameter order. Swapping same-typed states
        // such as page and count, or messages and pending, would still compile.
        openReferencedMessage(
            scope, session, target, nav, library,
            club, page, messages, pending, since, count,
            ref,
        )
    }
}
