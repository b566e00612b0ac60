package com.garrelia.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.SharedLink
import com.garrelia.core.readers.SharedPerson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text as TextLabel

// Confirm button of the dialog; shown only when the session allows sharing and
// the book is not yet shared or is shared by its owner.
@Composable
private fun EditTogetherContent(
    session: ReadersSession,
    existing: SharedLink?,
    scope: CoroutineScope,
    linkController: SharedLinkController,
    book: BookRecord,
    workingState: MutableState<Boolean>,
    bookLabelsState: MutableState<Map<Int, String>>,
    pendingEmailState: MutableState<Pair<Int, String>?>,
    sharePeopleState: MutableState<List<SharedPerson>>,
    emailInputState: MutableState<String>,
) {
    var working by workingState
    val bookLabels by bookLabelsState
    val pendingEmail by pendingEmailState
    if (session.isSignedIn() && (existing == null || existing.role == "owner")) {
        val doStart: () -> Unit = {
            working = true
            scope.launch { sharePeopleSync(existing, linkController, book, bookLabelsState, pendingEmailState, session, sharePeopleState, emailInputState, workingState) }
        }
        Button(
            onClick = doStart,
            enabled = !working && (bookLabels.isNotEmpty() || pendingEmail != null),
            content = { ShareDialogTitle(existing) },
        )
    }
}

@Composable
private fun RowScope.ShareDialogTitle(existing: SharedLink?) = TextLabel(
    text = if (existing == null) Localizer.localize("Share for Editing") else Localizer.localize("Invite"),
)

@Composable
private fun EditTogetherActions(
    existing: SharedLink?,
    scope: CoroutineScope,
    linkController: SharedLinkController,
    book: LibraryController,
    onDismiss: () -> Unit,
) {
    Row {
        existing?.let { link ->
            val doStopShared: () -> Unit = {
                scope.launch {
                    linkController.stopSharing(link, book)
                    // Runs only after stopSharing returns; if it throws, the dialog stays open.
                    onDismiss()
                }
            }
            TextButton(
                onClick = doStopShared,
                content = { StopSharingLabel(link) },
            )
        }
        TextButton(
            onClick = onDismiss,
            content = EditTogetherSingletons.instance.doneLambda,
        )
    }
}

@Composable
private fun RowScope.StopSharingLabel(link: SharedLink) = TextLabel(
    text = if (link.role == "owner") Localizer.localize("Stop Sharing") else Localizer.localize("Leave"),
    color = MaterialTheme.colorScheme.error,
)

// Shares the book when it has no link yet, invites the chosen people and reloads the list.
private suspend fun sharePeopleSync(
    existing: SharedLink?,
    linkController: SharedLinkController,
    book: BookRecord,
    bookLabels: MutableState<Map<Int, String>>,
    pendingEmail: MutableState<Pair<Int, String>?>,
    session: ReadersSession,
    sharePeople: MutableState<List<SharedPerson>>,
    emailInput: MutableState<String>,
    working: MutableState<Boolean>,
) {
    try {
        // An existing link is reused; otherwise one is created. A null result skips the invites
        // and the reload and keeps the typed email.
        val shared = existing ?: linkController.shareBookForEditing(book)
        if (shared != null) {
            // The pending email is invited first, then each id/email pair in bookLabels.
            pendingEmail.value?.let { linkController.inviteSharePerson(shared, it.first, it.second) }
            bookLabels.value.forEach { (id, email) -> linkController.inviteSharePerson(shared, id, email) }
            sharePeople.value = linkController.loadSharePeople(shared, session)
            // Cleared only after every invite and the reload succeed.
            emailInput.value = ""
        }
    } finally {
        // Reset in finally so the button is enabled again even when sharing, inviting or reloading
        // throws.
        working.value = false
    }
}
