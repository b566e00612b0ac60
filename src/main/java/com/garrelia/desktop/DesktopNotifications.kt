/*
 * Shows a banner for the current reader notice and a settings section of notification switches.
 * The banner reads `currentNotification` from the given notifier. Clicking the banner passes the
 * notice to `showNow`, and the close button calls `dismiss`. Whenever the notifier's `state`
 * becomes non-null, its selection is handed to the navigation actions and the state is cleared.
 * The settings section refreshes the session's notifications once and draws one switch per
 * category row. A switch change is saved by launching `acknowledgeNotifications` with an updated
 * copy, and a separate switch drives the assistant's daily quiz reminders.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.NotificationCategories
import com.garrelia.core.readers.ReadersNotice
import com.garrelia.core.readers.ReadersNotifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun NoticeBanner(notifications: PlaybackNotifier, modifier: Modifier = Modifier) {
    // A notice opened leads to its place: a friend's chat, a club, the quiz or a shared document.
    val nav = LocalActions.current
    // The effect is keyed on the opened value. Setting `state` to null afterwards drops the effect
    // from composition, so recomposition cannot push the same selection twice.
    notifications.state?.let { opened ->
        LaunchedEffect(opened) {
            nav.addItem(opened.selection)
            notifications.state = null
        }
    }
    // With no current notice the function returns before emitting anything, so the banner takes no
    // space at all.
    val book = notifications.currentNotification ?: return
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = modifier
            .widthIn(max = 420.dp)
            .background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(12.dp))
            .clickable(onClickLabel = Localizer.localize("Open"), role = Role.Button) { openNotice(notifications, book) }
            .semantics { setNoticeDescription(book, this) }
            .padding(14.dp)
    ) {
        // The weight lets the text column take whatever width the close button leaves. Long bodies
        // then wrap, up to three lines, instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(book.getTitle(), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSecondaryContainer)
            Text(book.getBody(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSecondaryContainer, maxLines = 3)
        }
        TextButton(onClick = { closeBanner(notifications) }, content = DesktopNotificationsComposables.closeButtonLambda)
    }
}

/**
 * The state is hoisted: the switch shows `on` and only flips when the caller passes a new value
 * after `changed` runs.
 */
@Composable
private fun NamedChoice(
    title: String,
    on: Boolean,
    changed: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(text = title, modifier = Modifier.weight(1f))
        Switch(
            checked = on,
            onCheckedChange = changed,
            modifier = Modifier.semantics { setNamedChoiceDescription(title, this) }
        )
    }
}

@Composable
fun NotificationChoicesSection() {
    val controller = LocalAppState.current
    val session = controller.navigationState
    val scope = rememberCoroutineScope()
    // With a Unit key, the refresh runs once each time the section enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { session.refreshNotifications() }

    val loaded = session.notifications
    // Until loading finishes, the switches show the values of a default `ReadersNotifications`.
    // Meanwhile `loaded` stays null, so any toggles made then are not saved.
    val notifications = loaded ?: ReadersNotifications()
    Text(NotificationCategories.sectionTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)

    for (row in NotificationCategories.rows) {
        val enabled = NotificationCategories.isEnabled(notifications, row.key)
        // Saving is skipped until the notifications have been loaded.
        NamedChoice(row.title, enabled) { saveNotificationChoice(loaded, scope, session, row, it) }
    }

    Text(
        NotificationCategories.sectionDescription + " " +
                Localizer.localize("On this computer, they come while Calibre Reader is open."),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )

    // This is read on every recomposition, so the switch follows the assistant's current `enabled`
    // value.
    val isEnabled = controller.assistant.enabled
    NamedChoice(Localizer.localize("Daily Quiz Reminders"), isEnabled) { setDailyQuizReminders(controller, it) }
    Text(
        Localizer.localize("Reminds you 30, 15 and 10 minutes before a quiz you left runs out, on this device."),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private fun closeBanner(notifier: PlaybackNotifier) {
    notifier.dismiss()
}

private fun openNotice(notifier: PlaybackNotifier, book: ReadersNotice) {
    notifier.showNow(book)
}

private fun setNoticeDescription(book: ReadersNotice, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = book.getTitle() + ", " + book.getBody()
}

private fun setNamedChoiceDescription(
    title: String,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = title
}

private fun setDailyQuizReminders(controller: LibraryController, on: Boolean) {
    controller.assistant.applyEnabled(on)
}

/**
 * Builds a new value from the loaded snapshot through `withEnabled`, with only this row's key
 * changed, and sends it to the session. The coroutine runs in the section's remembered scope,
 * which is cancelled when the section leaves composition.
 */
private fun saveNotificationChoice(
    notifications: ReadersNotifications?,
    scope: CoroutineScope,
    session: ReadersSession,
    row: NotificationCategories.Row,
    on: Boolean,
) {
    notifications ?: return
    // Launching keeps the switch callback from waiting on the session call.
    scope.launch {
        session.acknowledgeNotifications(
            NotificationCategories.withEnabled(notifications, row.key, on)
        )
    }
}
