/*
 * Routes a loan action chosen for one message to its handler: clipboard copy, text selection, a
 * report screen pushed onto navigation, or the recall, hide and delete helpers. Those helpers are
 * passed the coroutine scope together with the shared club, names, message and pending-list
 * states. The constructor gathers every state the branches need, so one instance serves one
 * message.
 */
package com.garrelia.desktop

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.LoanAction
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

class MessageActionHandler(
    private val clipboard: ClipboardManager,
    private val message: ReadersMessage,
    private val library: LibraryController,
    private val nav: NavigationState,
    private val person: ReadersPerson,
    private val selectedText: androidx.compose.runtime.MutableState<String?>,
    private val scope: CoroutineScope,
    private val session: ReadersSession,
    private val target: MessageTarget,
    private val namesById: androidx.compose.runtime.MutableState<Map<Int, String>>,
    private val messages: androidx.compose.runtime.MutableState<List<ReadersMessage>>,
    private val club: androidx.compose.runtime.MutableState<ReadersClub?>,
    private val pending: androidx.compose.runtime.MutableState<List<ReadersMessage>>,
) {
    fun handleAction(action: LoanAction) {
        when (action) {
            LoanAction.copy -> clipboard.setText(AnnotatedString(message.text))
            LoanAction.selectText -> setSelectedText(selectedText, message.text)
            LoanAction.share -> {
                // Share copies the text just as copy does, and also sets the library's status line
                // to the localized "Copied" string.
                clipboard.setText(AnnotatedString(message.text)); library.statusMessage = Localizer.localize("Copied") }
            LoanAction.recall -> recallMessage(scope, session, target, namesById, messages, message)
            // Report only pushes a report screen for this person and message; nothing is sent from
            // here.
            LoanAction.report -> nav.addItem(DesktopScreen.Report(person, message))
            LoanAction.hide -> hideMessage(scope, club, session, messages, message)
            LoanAction.delete -> deleteMessage(scope, club, session, target, messages, pending, message)
        }
    }
}
