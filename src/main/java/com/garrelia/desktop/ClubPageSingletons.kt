/*
 * Holds the Compose content lambdas for the club page's labels, titles, hints and buttons, each
 * showing a localized string through Text. Each val is built once, when the object is first used.
 * Callers therefore get the same lambda instance on every recomposition instead of a new closure
 * each time. The string lookup still runs inside the lambda, so Localizer.localize is called every
 * time the content composes, not when the object is created.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Kotlin creates this object lazily, on its first access, and all the vals below are set up at
 * that moment.
 */
internal object ClubPageSingletons {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this and the other
     * RowScope vals can be passed straight in as button content.
     */
    val doneButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    /**
     * A plain no-receiver lambda suits title, label and placeholder slots such as a dialog title
     * or a text field label.
     */
    val aboutClubTitle: @Composable () -> Unit = { Text(Localizer.localize("About the Club")) }
    val searchChatHistoryLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Search Chat History")) }
    val inviteFriendsLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Invite Friends…")) }
    val askAdminLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Ask to Be an Admin…")) }
    val changeClubLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Change the Club…")) }
    /**
     * The error color comes from whatever MaterialTheme encloses the call site, read when the
     * lambda composes.
     */
    val leaveClubLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Leave the Club"), color = MaterialTheme.colorScheme.error) }
    val leaveClubConfirmLabel: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Leave the Club"), color = MaterialTheme.colorScheme.error) }
    val cancelButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    /**
     * This is a separate lambda object from doneButton even though the text is the same, so the
     * two never compare equal.
     */
    val confirmDoneButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val inviteFriendsTitle: @Composable () -> Unit = { Text(Localizer.localize("Invite Friends")) }
    val inviteButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Invite")) }
    val saveButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Save")) }
    val cancelEditButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val changeClubTitle: @Composable () -> Unit = { Text(Localizer.localize("Change the Club")) }
    val aboutPromptTitle: @Composable () -> Unit = { Text(Localizer.localize("What it is about")) }
    val readerAddressTitle: @Composable () -> Unit = { Text(Localizer.localize("A reader's address")) }
    val addButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Add")) }
    val changeClubButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Change the Club…")) }
    val deleteClubButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Delete the Club…"), color = MaterialTheme.colorScheme.error) }
    val deleteClubConfirmButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Delete the Club"), color = MaterialTheme.colorScheme.error) }
    val cancelDeleteButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val deleteWarningText: @Composable () -> Unit = { Text(Localizer.localize("Its members' places and every message go for good.")) }
    val newClubButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("New Club…")) }
    val clubNameHint: @Composable () -> Unit = { Text(Localizer.localize("Club name or words")) }
    val approveButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Approve")) }
    val declineButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Decline"), color = MaterialTheme.colorScheme.error) }
    /**
     * Passes a fixed 32 dp to Gap, with no localized text.
     */
    val spacer: @Composable () -> Unit = { Gap(32.dp) }
    val makeButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Make")) }
    val cancelCreateButton: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Cancel")) }
    val newClubTitle: @Composable () -> Unit = { Text(Localizer.localize("New Club")) }
    val nameLabel: @Composable () -> Unit = { Text(Localizer.localize("Name")) }
    val aboutHint: @Composable () -> Unit = { Text(Localizer.localize("What it is about")) }
    /**
     * The text only describes the empty case; this lambda does not read or check the field's
     * value.
     */
    val ownerAddressHint: @Composable () -> Unit = { Text(Localizer.localize("The owner's address (empty: you)")) }
}
