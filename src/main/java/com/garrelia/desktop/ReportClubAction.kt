package com.garrelia.desktop

import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersPerson

class ReportClubAction(
    private val message: ReadersMessage,
    private val nav: NavigationState,
    private val person: ReadersPerson,
    private val target: MessageTarget,
    private val club: androidx.compose.runtime.MutableState<ReadersClub?>,
    private val text: String,
) {
    fun sendReport() {
        // Own messages open nothing.
        if (!message.mine) {
            // Without a loaded club, the given text is used as the club name when the target is a club.
            nav.addItem(DesktopScreen.Member(
                person,
                readClub(club)?.name ?: (target as? MessageTarget.Club)?.let { text },
                readClub(club)
            ))
        }
    }
}
