/*
 * Builds the settings section that keeps reading places, notes and progress in step across
 * devices. It pulls the app state and a dispatcher from composition locals and reads everything
 * else from that state's syncController. Rendering stops at the first gate that applies: a
 * signed-out account gets an explanation and a Support button, and unsynced changes hand off to
 * supportersOnly. Past both gates it shows switches, a manual run button, server usage, per-device
 * rows and a forget dialog. Taps go back to the controller or out through the dispatcher.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer.localize as localized
import java.time.Instant
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

// The Places and Notes section in settings.
@Composable
fun PlacesInStep() {
    val appState = LocalAppState.current
    val dispatcher = LocalDispatch.current
    val syncController = appState.syncController
    val scope = rememberCoroutineScope()
    // Remembered, so the forget dialog stays open across recompositions until a button or a
    // dismissal clears it.
    var dialogOpen by remember { mutableStateOf(false) }

    // Keyed on the sign-in flag, so the state is refreshed on first composition and again whenever
    // the account signs in or out.
    LaunchedEffect(appState.account.isSignedIn) {
        syncController.refreshSyncState()
    }

    Text(
        localized("Places and Notes in Step"),
        modifier = Modifier.padding(top = 16.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )

    // Signed out, only the explanation and the Support button are composed, and the early return
    // skips every control below.
    if (!appState.account.isSignedIn) {
        Text(
            localized("Sign in to your Calibre Reader account to keep places and notes in step between your devices."),
            style = MaterialTheme.typography.bodyMedium,
        )
        footer(
            localized("Where you are in each book, and its notes and highlights, travel between your devices — iPhone, iPad, Mac, Android and computers — through your Calibre Reader account. A book is the same on two devices when it is the same file in a library of the same name; no book goes to the server. The later of two changes wins. It comes with supporting Calibre Reader, here on its Support page or on any device signed in to this account. A book's page keeps it out.")
        )
        // The Support button is not shown at all while a backup is running.
        if (!appState.isBackupRunning) {
            OutlinedButton(onClick = {
                dispatcher.dispatch(ReaderAction.SelectTab(ReaderTab.Support))
            }) {
                Text(localized("Support Calibre Reader"))
            }
        }
        return
    }

    // Nothing past this point is composed while the controller reports unsynced changes.
    if (syncController.hasUnsyncedChanges) {
        supportersOnly()
        return
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Writes through applyFlag to the controller's memory. The two progress switches below
        // write through applyOption and applyOtherOption to progressState instead.
        Switch(
            checked = syncController.memory.sharePlaces,
            onCheckedChange = { on ->
                syncController.applyFlag { sharePlaces = on }
            },
        )
        Text(localized("When the App Opens"), modifier = Modifier.padding(start = 12.dp))
    }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Disabled while a run is in progress, so the button cannot be tapped to start another
        // until isRunning clears.
        Button(
            onClick = { launchRefresh(scope, syncController) },
            enabled = !syncController.isRunning,
        ) { Text(localized("Keep in Step Now")) }
        // The status line appears only during a run and is hidden when statusMessage is null.
        if (syncController.isRunning) {
            syncController.statusMessage?.let { status ->
                Text(status, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    syncController.memory.lastDone?.let { lastDone ->
        labeled(
            localized("Last Done"),
            formatDateTime(lastDone),
        )
    }

    // The detail and error lines are each shown only when their controller value is non-null, so
    // both can appear together.
    syncController.detailMessage?.let { detail ->
        Text(detail, style = MaterialTheme.typography.bodySmall)
    }
    syncController.errorText?.let { error ->
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }

    footer(
        localized("Where you are in each book, and your notes and highlights, go to your other devices signed in to the same account (followed under Tasks). A book is the same on two devices when it is the same file in a library of the same name. No book itself is sent, only places and notes. Your vocabulary goes too, in the same room.")
    )

    Row(
        modifier = Modifier.padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Switch(
            checked = syncController.progressState.placesEnabled,
            onCheckedChange = { on ->
                syncController.applyOption { placesEnabled = on }
            },
        )
        Text(localized("Reading Progress from My Other Devices"), modifier = Modifier.padding(start = 12.dp))
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(
            checked = syncController.progressState.continueEnabled,
            onCheckedChange = { on ->
                syncController.applyOtherOption { continueEnabled = on }
            },
        )
        Text(localized("Continue Reading from My Other Devices"), modifier = Modifier.padding(start = 12.dp))
    }

    footer(
        localized("The same book in any library or format on your other devices: how far you are in it, where you were (offered when you open it, never gone to while you read), and finished; and the books you read there in Home's Continue Reading here. Known by its calibre id, ISBN, or title and author, sent as codes only your account can match, with no titles. Off, this device neither sends its own nor takes the others'.")
    )

    // The server block is skipped entirely until syncState has been loaded.
    syncController.syncState?.let { state ->
        Text(localized("On the Server"), modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge)
        // Formatting with the app's locale gives the usage figure that locale's decimal separator.
        val locale = AppLocale.locale()
        // Below 10 MB two decimals are shown, from there one: 2,500,000 bytes gives 2.50, and
        // 12,345,678 gives 12.3.
        val used = if (state.used < 10_000_000) {
            String.format(locale, "%.2f", state.used / 1_000_000.0)
        } else {
            String.format(locale, "%.1f", state.used / 1_000_000.0)
        }
        labeled(
            localized("Kept for Your Devices"),
            localized("%1\$@ of %2\$@ MB", used, state.limitMB),
        )
        labeled(localized("Books"), state.books.toString())
        for (device in state.devices) {
            // Device times are parsed as ISO-8601 instants; a missing or malformed value becomes
            // null instead of throwing.
            val seen = runCatching { Instant.parse(device.seen).toEpochMilli() }.getOrNull()
            // An empty device name falls back to the device identifier.
            val name = device.name.ifEmpty { device.device }
            val value = when {
                // This device is labeled as such whatever its last-seen time. Other devices show
                // their formatted time, or an empty value when the time could not be parsed or
                // formatted.
                device.device == syncController.memory.deviceId -> localized("This device")
                seen != null -> formatDateTime(seen) ?: ""
                else -> ""
            }
            labeled(name, value)
        }
        // A limit source set by an admin shows a fixed-limit note. Otherwise the note spells out
        // the base limit and the crown and shelf badge counts.
        state.limitFrom?.let { limit ->
            footer(
                if (limit.admin != null) {
                    localized("Your limit of %1\$@ MB was set for you by Calibre Reader.", state.limitMB)
                } else {
                    localized(
                        "Your limit: %1\$@ MB, and 10 MB more for each crown badge (%2\$@) and each shelf badge (%3\$@), 100 MB at most. Past it, the oldest changes your devices have all had are let go; until they have, the rest waits and is sent as they take it.",
                        limit.base,
                        limit.crowns,
                        limit.shelves,
                    )
                }
            )
        }
    }

    // The count is taken from the controller's memory on every recomposition, so it follows
    // changes to that list.
    val notKeptCount = syncController.memory.notKeptBooks.size
    labeled(localized("Books Not Kept in Step"), "$notKeptCount")

    // The button that keeps every book in step is offered only when at least one book is left out.
    if (notKeptCount > 0) {
        TextButton(onClick = { confirm(syncController) }) {
            Text(localized("Keep Every Book in Step"))
        }
    }

    footer(
        localized("Every book is kept in step unless you hold its cover (or choose several) and choose Stop Keeping in Step.")
    )

    TextButton(onClick = { dialogOpen = true }) {
        Text(localized("Forget What the Server Keeps"))
    }
    footer(localized("Your devices keep their own places and notes."))

    // The dialog is composed only while dialogOpen is true. Forget closes it before launching
    // forget in the remembered scope, and that scope is cancelled if this section leaves the
    // composition.
    if (dialogOpen) {
        AlertDialog(
            onDismissRequest = { dialogOpen = false },
            title = { Text(localized("Forget what the server keeps?")) },
            confirmButton = {
                Button(onClick = {
                    dialogOpen = false
                    scope.launch { syncController.forget() }
                }) {
                    Text(localized("Forget"), color = MaterialTheme.colorScheme.onError)
                }
            },
            dismissButton = {
                TextButton(onClick = { dialogOpen = false }) {
                    Text(localized("Cancel"))
                }
            },
        )
    }
}
