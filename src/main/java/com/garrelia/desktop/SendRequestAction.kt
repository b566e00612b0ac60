/*
 * Callable action that opens a chat with one person by pushing a Chat screen onto navigation.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersPerson

internal class SendRequestAction(
    private val navigation: NavigationState,
    private val person: ReadersPerson,
) : () -> Unit {
    fun openChat() {
        navigation.addItem(
            DesktopScreen.Chat(
                chat = MessageTarget.Friend(person.id),
                title = person.name,
            ),
        )
    }

    override fun invoke() {
        openChat()
    }

}
