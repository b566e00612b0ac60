package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.LocaleSettings
import com.garrelia.core.localization.Localizer
import com.garrelia.core.localization.Localizer.localize
import com.garrelia.core.media.ListeningChoices
import com.garrelia.core.media.PlaybackRepeat
import com.garrelia.core.media.PlaybackSpeed
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.garrelia.core.localization.Localizer.localize as localized

/*
 * Builds the desktop settings screen as a top bar over one scrolling, width-capped column of
 * sections, with an inline form for adding a library server in the middle. The form keeps four
 * remembered drafts: draftTitle for the server URL, draftAuthor for the username, draftPublisher
 * for the password, and draftSecurity for the connection mode. Add Library hands these to the
 * theme controller's addLibrary. A few parts appear only under conditions read from the controller
 * on each composition: its library list, isSyncing, result and statusMessage.
 */


@Composable
fun SettingsScreen() {
    // The controller is read from LocalAppState.current and is the only route from this screen to
    // library state and the add action.
    val controller = LocalAppState.current
    // These drafts survive recomposition through remember but are lost when the screen leaves
    // composition.
    var draftTitle by remember { mutableStateOf("") }
    var draftAuthor by remember { mutableStateOf("") }
    var draftPublisher by remember { mutableStateOf("") }
    // Starts at ConnectionSecurity.automatic and is not reset after an add, so the next entry
    // keeps the last mode chosen.
    var draftSecurity by remember { mutableStateOf(ConnectionSecurity.automatic) }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar(Localizer.localize("Settings"))

        // Padding is applied before widthIn, so the 640 dp cap bounds the content inside the 24 dp
        // inset.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 640.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            LibrariesSection()

            AccountAndSupportRows()

            // Add a library.
            Text(Localizer.localize("Add a Library"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
            OutlinedTextField(draftTitle, { draftTitle = it }, singleLine = true, label = { Text(Localizer.localize("Server URL")) }, modifier = Modifier.width(520.dp))
            // The menu lists every ConnectionSecurity entry; choosing one stores it and then
            // closes the menu through the dismiss callback DropdownChoice supplies.
            DropdownChoice(Localizer.localize("Connection Security"), Localizer.localize(draftSecurity.displayName)) { dismiss ->
                ConnectionSecurity.entries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(Localizer.localize(option.displayName)) },
                        onClick = {
                            draftSecurity = option
                            dismiss()
                        }
                    )
                }
            }
            OutlinedTextField(draftAuthor, { draftAuthor = it }, singleLine = true, label = { Text("Username") }, modifier = Modifier.width(520.dp))
            PasswordField(draftPublisher, { draftPublisher = it }, Localizer.localize("Password"), Modifier.width(520.dp))

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    {
                        // The three text drafts are cleared as soon as this call returns, whatever
                        // comes of the add.
                        controller.addLibrary(draftTitle, draftAuthor, draftPublisher, draftSecurity)
                        draftTitle = ""
                        draftAuthor = ""
                        draftPublisher = ""
                    },
                    enabled = draftTitle.isNotBlank()
                ) { Text(Localizer.localize("Add Library")) }
                // The controller's result text shows only while a sync runs with no libraries yet,
                // which is the case during a first add.
                if (controller.isSyncing && controller.libraries.isEmpty()) {
                    Text(controller.result, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The %1$@ placeholder takes the chosen mode's summary, so this hint changes whenever
            // the dropdown selection changes.
            Text(
                Localizer.localize("A calibre-web server, or calibre's own content server. %1$@", Localizer.localize(draftSecurity.summary)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                Localizer.localize("calibre-web and calibre's own content server both work; a calibre server's libraries are each added."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The demo library offer appears when no library exists or when the controller holds
            // any status message.
            if (controller.libraries.isEmpty() || controller.statusMessage != null) {
                DemoLibraryButton()
            }
            DeviceLibrariesSection()

            StorageLibrariesSection(controller)

            LibraryStorageViews.libraryOrderSection()

            InterfaceSection()
            ReadingSettingsSection()
            BookPageSettingsSection()
            LibrarySectionsSettings()
            HomeSettingsSection()

            NotesAndMarkupSettings()

            PlacesInStep()

            // Shown only once a library has been added.
            if (controller.libraries.isNotEmpty()) RecollSettingsSection()

            OtherSettingsSection()

            ListeningSection()
            ReadAloudSettingsSection()


            translationSettingsSection()

            readingHelpersSettingsSection()

            AdministratorSection()

            LibraryStorageViews.securitySection()

            OnlinePDFSection()
            CacheSection()

            // Language.
            LanguageSection()

            // Files.
            Text(Localizer.localize("Files"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
            // Fills %1$@ with the absolute path of AppDirectories.dataDir, so the text shows the
            // real directory on this machine.
            Text(Localizer.localize("The app keeps its books, catalogues and settings in %1$@. Passwords are kept there too, in a file only your account may read.", AppDirectories.dataDir.absolutePath), style = MaterialTheme.typography.bodySmall)

            AboutSection()
        }
    }
}

/*
 * Builds the demo-library entry point: a button reads the shared app state from LocalAppState, and
 * pressing it opens a confirmation dialog whose confirm action starts the demo library sync on
 * that same state. The button's enabled flag and the status text are both read from that state, so
 * they recompose as syncing and messages change.
 */


@Composable
fun DemoLibraryButton() {
    val state = LocalAppState.current
    // Remembered so it survives recomposition; it is the only flag that shows or hides the dialog,
    // and it starts false, so no dialog appears on first composition.
    var menuOpen by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(top = 8.dp).widthIn(max = 520.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Button(
            onClick = { menuOpen = true },
            // Only offered while nothing is syncing and no status message is pending.
            enabled = !state.isSyncing && !state.isAutoSyncing && state.statusMessage == null,
            content = {
                Text(Localizer.localize("Try the Demo Library"))
            },
        )
        // Shown only while a status message is non-null, which is also exactly when the button
        // above is disabled.
        state.statusMessage?.let { message ->
            Text(message, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            Localizer.localize(
                "No server of your own yet? Calibre Reader's demo library has " +
                    "classic books from Project Gutenberg to read and download, on " +
                    "calibre-web. You can add your own server later and remove the " +
                    "demo in Settings."
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // The dialog is composed outside the Column, so it is not placed by the Column's spacing or
    // width limit; setting menuOpen back to false through dismiss removes it.
    if (menuOpen) {
        DemoLibraryChoice(state, dismiss = { menuOpen = false })
    }
}

@Composable
private fun DemoLibraryChoice(state: AppState, dismiss: () -> Unit) {
    // Tapping outside the dialog and pressing Cancel both call only dismiss, so neither one starts
    // a sync.
    AlertDialog(
        onDismissRequest = dismiss,
        // Read Online adds the demo library; Save to This Device also saves its books here.
        confirmButton = { demoLibraryButtons(dismiss, state) },
        dismissButton = { demoLibraryDismissButton(dismiss) },
        title = SettingsViewLambdas.tryDemoLibraryFooter,
        text = SettingsViewLambdas.demoBooksDescription,
    )
}

/*
 * Draws the listening part of the settings screen: a heading, chips for the repeat mode, chips for
 * the jump length used in recordings without chapters, a row with the current length and minus and
 * plus buttons, and a footnote. Every value comes from LocalAppState.current. Each control hands a
 * changed copy of listeningChoices to a state method, so this function keeps no state of its own
 * and redraws from whatever the state then holds.
 */


@Composable
fun ListeningSection() {
    // choices is read once per composition, so each click lambda copies from the value as of the
    // last draw.
    val state = LocalAppState.current
    val choices = state.listeningChoices

    Text(
        Localizer.localize("Listening"),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 16.dp),
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(Localizer.localize("Repeat"))
        // There is one chip per entry of PlaybackRepeat, and a chip shows as selected only
        // when it equals choices.repeat.
        PlaybackRepeat.entries.forEach { repeat ->
            FilterChip(
                selected = choices.repeat == repeat,
                onClick = { state.applyListeningChoices(choices.copy(repeat = repeat)) },
                label = { Text(Localizer.localize(repeat.label)) },
            )
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(Localizer.localize("Jump Without Chapters"))
        // The current length is listed too, even when it is not one of the presets.
        (PlaybackSpeed.presets + choices.jumpMinutes).distinct().sorted().forEach { minutes ->
            FilterChip(
                selected = choices.jumpMinutes == minutes,
                onClick = { state.applyListeningChoices(choices.copy(jumpMinutes = minutes)) },
                label = { Text(PlaybackSpeed.format(minutes)) },
            )
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(Localizer.localize("Another Length"))
        // This shows the current length in the same format as the chips, including a value reached
        // only through the buttons.
        Text(PlaybackSpeed.format(choices.jumpMinutes), color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(
            onClick = {
                state.applyListeningChoices(
                    choices.copy(jumpMinutes = PlaybackSpeed.clamp(choices.jumpMinutes - 0.25)),
                )
            },
            enabled = choices.jumpMinutes > 0.25,
            modifier = Modifier.semantics { contentDescription = Localizer.localize("Decrement") },
        ) { Icon(Icons.Rounded.Remove, null) }
        TextButton(
            onClick = {
                state.applyListeningChoices(
                    choices.copy(jumpMinutes = PlaybackSpeed.clamp(choices.jumpMinutes + 0.25)),
                )
            },
            enabled = choices.jumpMinutes < 60.0,
            modifier = Modifier.semantics { contentDescription = Localizer.localize("Increment") },
        ) { Icon(Icons.Rounded.Add, null) }
    }
    // Two separately localized sentences are joined with a single space.
    Text(
        Localizer.localize("Repeat plays the track again (or the chapter, when it has chapters), or all of what plays: the playlist, the album or the book, from its start again; Read Aloud reads the chapter again, or the book from its start.") +
            " " +
            Localizer.localize("Jump Without Chapters is how far next and previous go in a recording with no chapters (one on its own, or a part an hour long or more): in the car, on the Lock Screen and on headphones."),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/*
 * Shows a translated notice that syncing places and notes between devices is for supporters, with
 * a button beneath it.
 */


@Composable
fun SupportersOnly() {
    // Read during composition so the click handler below captures the dispatcher from the
    // enclosing composition.
    val current: ActionDispatcher = LocalActions.current
    Text(
        Localizer.localize("Keeping places and notes in step between your devices is for supporters, with 10 MB kept for you on the server (Support Calibre Reader)."),
        style = MaterialTheme.typography.bodyMedium
    )
    // The lambda runs only on click and passes that captured dispatcher.
    OutlinedButton(onClick = { current.openScreen(AppAction.Support) }) {
        Text(Localizer.localize("Support Calibre Reader"))
    }
}

/*
 * Builds the settings section that keeps reading places, notes and progress in step across
 * devices. It pulls the app state and a dispatcher from composition locals and reads everything
 * else from that state's syncController. Rendering stops at the first gate that applies: a
 * signed-out account gets an explanation and a Support button, and unsynced changes hand off to
 * supportersOnly. Past both gates it shows switches, a manual run button, server usage, per-device
 * rows and a forget dialog. Taps go back to the controller or out through the dispatcher.
 */


// The Places and Notes section in settings.
@Composable
fun PlacesInStep() {
    val appState = LocalAppState.current
    val dispatcher = LocalActions.current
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
                onSelectDefaultLanguage(dispatcher)
            }) {
                Text(localized("Support Calibre Reader"))
            }
        }
        return
    }

    // Nothing past this point is composed while the controller reports unsynced changes.
    if (syncController.isLocked()) {
        SupportersOnly()
        return
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Writes through applyFlag to the controller's memory. The two progress switches below
        // write through applyOption and applyOtherOption to progressState instead.
        Switch(
            checked = syncController.memory.atStart,
            onCheckedChange = { on ->
                onPausedChange(syncController, on)
            },
        )
        Text(localized("When the App Opens"), modifier = Modifier.padding(start = 12.dp))
    }

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Disabled while a run is in progress, so the button cannot be tapped to start another
        // until isRunning clears.
        Button(
            onClick = { onRefresh(scope, syncController) },
            enabled = !syncController.running,
        ) { Text(localized("Keep in Step Now")) }
        // The status line appears only during a run and is hidden when statusMessage is null.
        if (syncController.running) {
            syncController.status?.let { status ->
                Text(status, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    syncController.memory.lastRun?.let { lastDone ->
        labeled(
            localized("Last Done"),
            formatTimestamp(lastDone),
        )
    }

    // The detail and error lines are each shown only when their controller value is non-null, so
    // both can appear together.
    syncController.detail?.let { detail ->
        Text(detail, style = MaterialTheme.typography.bodySmall)
    }
    syncController.error?.let { error ->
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
            checked = syncController.progressSettings.progress,
            onCheckedChange = { on ->
                onDropboxChange(syncController, on)
            },
        )
        Text(localized("Reading Progress from My Other Devices"), modifier = Modifier.padding(start = 12.dp))
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(
            checked = syncController.progressSettings.continueReading,
            onCheckedChange = { on ->
                onGoogleDriveChange(syncController, on)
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
                device.device == syncController.memory.device -> localized("This device")
                seen != null -> formatTimestamp(seen) ?: ""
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
    val notKeptCount = syncController.memory.off.size
    labeled(localized("Books Not Kept in Step"), "$notKeptCount")

    // The button that keeps every book in step is offered only when at least one book is left out.
    if (notKeptCount > 0) {
        TextButton(onClick = { onClearConfirmed(syncController) }) {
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
                    scope.launch { syncController.clearSync() }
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

/*
 * Builds a settings section that shows the language the library controller reports, with a button
 * and a dropdown anchored to it, and defines small helpers around Compose MutableState for a form
 * with title, author, publisher and a ConnectionSecurity choice. The helpers only read or write
 * the `value` of the state they are given. Writing a value recomposes whatever reads it.
 * LanguageMenu lists every ConnectionSecurity entry, and picking one stores it and then calls
 * onClose. searchAndReset reads all four form states, passes them to the controller's addLibrary,
 * and then resets them to their defaults.
 */


@Composable
internal fun LanguageSection() {
    // The controller comes from a composition local, so this section only works inside a tree that
    // provides LocalAppState.
    val controller = LocalAppState.current
    val selected = controller.getSystemLanguage()
    // remember keeps the open flag across recompositions, and it starts false so the menu is
    // closed when the section first appears. The flag is lost if the section leaves composition.
    val menuExpanded = remember { mutableStateOf(false) }
    Text(
        Localizer.localize("Language"),
        modifier = Modifier.padding(top = 16.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold
    )
    // The Box wraps the button and the DropdownMenu together, so the menu opens anchored to the
    // button.
    Box {
        TextButton(onClick = { menuExpanded.expand() }) { languageLabel(selected, this) }
        DropdownMenu(
            expanded = isExpanded(menuExpanded),
            onDismissRequest = { menuExpanded.collapse() }
        ) { languageDropdown(controller, menuExpanded, selected, this) }
    }
    Text(
        Localizer.localize("The language of the app. \u201cSystem Default\u201d follows this device's language where the app has it, and is English otherwise."),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

private fun getTitleText(titleText: MutableState<String>) =
    titleText.value

private fun setTitleText(titleText: MutableState<String>, value: String) {
    titleText.value = value
}

private fun getAuthorText(authorText: MutableState<String>) =
    authorText.value

private fun setAuthorText(authorText: MutableState<String>, value: String) {
    authorText.value = value
}

private fun getPublisherText(publisherText: MutableState<String>) =
    publisherText.value

private fun setPublisherText(publisherText: MutableState<String>, value: String) {
    publisherText.value = value
}

private fun getSelectedLanguage(selectedLanguage: MutableState<ConnectionSecurity>) =
    selectedLanguage.value

private fun setSelectedLanguage(selectedLanguage: MutableState<ConnectionSecurity>, value: ConnectionSecurity) {
    selectedLanguage.value = value
}

private fun onTitleChanged(titleText: MutableState<String>, value: String) {
    setTitleText(titleText, value)
}

@Composable
private fun LanguageMenu(
    selectedLanguage: MutableState<ConnectionSecurity>,
    onClose: () -> Unit
) {
    // Items follow the declaration order of ConnectionSecurity.entries, one per entry, so adding
    // an entry adds a menu item automatically.
    ConnectionSecurity.entries.forEach { language ->
        DropdownMenuItem(
            text = { LanguageMenuItemText(language) },
            onClick = { selectLanguageAndClose(language, onClose, selectedLanguage) }
        )
    }
}

@Composable
private fun LanguageMenuItemText(language: ConnectionSecurity) {
    // The entry's displayName is used as a key for Localizer.lookup, so the shown text depends on
    // the current localization.
    Text(Localizer.localize(language.displayName))
}

private fun selectLanguageAndClose(
    language: ConnectionSecurity,
    onClose: () -> Unit,
    selectedLanguage: MutableState<ConnectionSecurity>
) {
    // The choice is stored before onClose runs, so anything onClose triggers already sees the new
    // value.
    setSelectedLanguage(selectedLanguage, language)
    onClose()
}

private fun onAuthorChanged(authorText: MutableState<String>, value: String) {
    setAuthorText(authorText, value)
}

private fun onPublisherChanged(publisherText: MutableState<String>, value: String) {
    setPublisherText(publisherText, value)
}

// Submits the entered values, then clears the form back to its defaults.
private fun searchAndReset(
    controller: LibraryController,
    titleText: MutableState<String>,
    authorText: MutableState<String>,
    publisherText: MutableState<String>,
    selectedLanguage: MutableState<ConnectionSecurity>
) {
    // All four values are read here, before the resets below. Doing the resets first would pass
    // three empty strings and ConnectionSecurity.automatic to addLibrary.
    controller.addLibrary(
        getTitleText(titleText),
        getAuthorText(authorText),
        getPublisherText(publisherText),
        getSelectedLanguage(selectedLanguage)
    )
    setTitleText(titleText, "")
    setAuthorText(authorText, "")
    setPublisherText(publisherText, "")
    // The reset goes to ConnectionSecurity.automatic, not to the first item in entries.
    setSelectedLanguage(selectedLanguage, ConnectionSecurity.automatic)
}

private fun isMenuExpanded(menuExpanded: MutableState<Boolean>) =
    menuExpanded.value

/**
 * Writing the value recomposes readers such as a DropdownMenu's expanded flag, so passing true
 * shows the menu and false hides it.
 */
private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) {
    menuExpanded.value = value
}

private fun openMenu(menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, true)
}

private fun closeMenu(menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
}

/*
 * Small building blocks for a settings screen: the sample-book dialog buttons, handlers and labels
 * for listening choices, accessibility text for the speed stepper, navigation to places, timestamp
 * formatting and a title/value row. Each listening change calls controller.applyListeningChoices
 * with a copy of the given ListeningChoices that changes one field. Callers must therefore pass
 * the choices currently in effect, or the other fields are written back with older values.
 */


// Confirm buttons of the demo library choice: each closes the choice and starts its action.
@Composable
private fun demoLibraryButtons(onClick: () -> Unit, controller: LibraryController) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // onClick runs first, so the dialog closes before the work starts. launch returns at once
        // and the load or save continues in controller.scope.
        TextButton(
            onClick = {
                onClick()
                controller.scope.launch { controller.loadSampleBook() }
            },
        ) {
            Text(localized("Read Online"))
        }
        TextButton(
            onClick = {
                onClick()
                controller.scope.launch { controller.saveSampleBookToDevice() }
            },
        ) {
            Text(localized("Save To Device"))
        }
    }
}

@Composable
private fun demoLibraryDismissButton(onDismiss: () -> Unit) {
    // Cancel only calls onDismiss and starts no controller work.
    TextButton(onClick = onDismiss) {
        Text(localized("Cancel"))
    }
}

private fun selectRepeat(
    controller: LibraryController,
    choices: ListeningChoices,
    value: PlaybackRepeat,
) {
    // copy replaces only repeat; speed and any other fields are taken unchanged from choices.
    controller.applyListeningChoices(choices.copy(repeat = value))
}

@Composable
private fun repeatLabel(value: PlaybackRepeat) {
    Text(localized(value.label))
}

private fun selectSpeed(
    controller: LibraryController,
    choices: ListeningChoices,
    speed: Double,
) {
    // Unlike the step helpers, this stores the speed as given, without PlaybackSpeed.clamp.
    controller.applyListeningChoices(choices.copy(jumpMinutes = speed))
}

@Composable
private fun speedLabel(
    playbackSpeed: PlaybackSpeed,
    speed: Double,
) {
    // The label comes from playbackSpeed.format and does not go through localized.
    Text(playbackSpeed.format(speed))
}

private fun SemanticsPropertyReceiver.decrementDescription() {
    // Called inside a semantics block, this gives the stepper's minus control a localized spoken
    // label.
    contentDescription = localized("Decrement")
}

// Steps the speed down by 0.25.
private fun decreaseSpeed(
    controller: LibraryController,
    choices: ListeningChoices,
    playbackSpeed: PlaybackSpeed,
) {
    // For example, 1.0 becomes clamp(0.75), so the result always passes through clamp before it is
    // stored.
    controller.applyListeningChoices(choices.copy(jumpMinutes = playbackSpeed.clamp(choices.jumpMinutes - 0.25)))
}

private fun SemanticsPropertyReceiver.incrementDescription() {
    contentDescription = localized("Increment")
}

// Steps the speed up by 0.25.
private fun increaseSpeed(
    controller: LibraryController,
    choices: ListeningChoices,
    playbackSpeed: PlaybackSpeed,
) {
    // For example, 1.5 becomes clamp(1.75) before it is stored.
    controller.applyListeningChoices(choices.copy(jumpMinutes = playbackSpeed.clamp(choices.jumpMinutes + 0.25)))
}

private fun openPlaces(navigator: Navigator) {
    navigator.navigate(AppAction.Settings)
}

/** A setting's name with its value beside it. */
@Composable
private fun labeled(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label)
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun formatTimestamp(millis: Long): String {
    // Builds a new formatter on every call, so a change in AppLocale.locale() applies to the next
    // timestamp; the date is MEDIUM and the time SHORT.
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, AppLocale.locale())
        .format(Date(millis))
}

@Composable
private fun Labeled(
    title: String,
    value: String,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all leftover width, which pushes the value to the row's end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/*
 * Private composables and handlers for a settings screen: a language dropdown with a check mark on
 * the current choice, thin wrappers that pass sync toggles, refresh and clear actions to
 * SyncController, and two dialog buttons. Boolean MutableState values act as open/closed flags for
 * the dropdown and dialogs, written through expand/collapse or writeBooleanState. Every menu item
 * and dialog button clears its flag when clicked.
 */


@Composable
private fun footer(textValue: String) {
  Text(textValue, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Reading state.value during composition makes the caller recompose when the flag changes.
 */
private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(
  state: MutableState<Boolean>,
  value: Boolean,
) {
  state.value = value
}

private inline fun MutableState<Boolean>.expand() {
  setExpanded(this, true)
}

private inline fun MutableState<Boolean>.collapse() {
  setExpanded(this, false)
}

@Composable
private fun languageLabel(
  selectedLanguage: String?,
  rowScope: RowScope,
) {
  // A null selection means no explicit language, so the localized "System Default" label is shown
  // instead of a language name.
  Text(selectedLanguage?.let(LocaleSettings::languageName) ?: localize("System Default"))
}

@Composable
private fun languageDropdown(
  controller: LibraryController,
  expanded: MutableState<Boolean>,
  selectedLanguage: String?,
  columnScope: ColumnScope,
) {
  // This first item stands for the system default and submits null. Its check shows only when
  // selectedLanguage is null, so a non-null code missing from languages() leaves every item
  // unchecked.
  DropdownMenuItem(
    text = SettingsViewLambdas.systemDefaultLabel,
    onClick = {
      expanded.collapse()
      controller.submitQuery(null)
    },
    leadingIcon = { languageDropdownCheckIcon(contentDescription = null, visible = selectedLanguage == null) },
  )
  // One item per code, in the order languages() returns them. Each click closes the menu before
  // passing the code on.
  LocaleSettings.languages().forEach { locale ->
    DropdownMenuItem(
      text = { languageOption(locale) },
      onClick = {
        expanded.collapse()
        controller.submitQuery(locale)
      },
      leadingIcon = { languageDropdownCheckIcon(contentDescription = null, visible = locale == selectedLanguage) },
    )
  }
}

@Composable
private fun languageOption(locale: String) {
  Text(LocaleSettings.languageName(locale))
}

@Composable
private fun languageDropdownCheckIcon(
  contentDescription: String?,
  visible: Boolean = true,
) {
  // When visible is false nothing is drawn, which leaves the item's leading slot empty.
  if (visible) {
    Icon(Icons.Filled.Check, contentDescription = contentDescription)
  }
}

private fun onSelectDefaultLanguage(navigationState: NavigationState) {
  navigationState.openScreen(AppAction.Support)
}

private fun onPausedChange(
  controller: SyncController,
  paused: Boolean,
) {
  controller.setSyncAtStart(paused)
}

private fun onRefresh(
  coroutineScope: CoroutineScope,
  controller: SyncController,
) {
  // The refresh runs in the caller's scope, so the click handler returns at once and cancelling
  // that scope stops it.
  coroutineScope.launch { controller.runSync() }
}

private fun onDropboxChange(
  controller: SyncController,
  enabled: Boolean,
) {
  controller.setSendProgress(enabled)
}

private fun onGoogleDriveChange(
  controller: SyncController,
  enabled: Boolean,
) {
  controller.setReceiveProgress(enabled)
}

private fun onClearConfirmed(controller: SyncController) {
  controller.includeAllBooks()
}

private fun showDialog(signal: MutableState<Boolean>) {
  writeBooleanState(signal, true)
}

private fun dismissDialog(signal: MutableState<Boolean>) {
  writeBooleanState(signal, false)
}

@Composable
private fun addPlaceButton(
  coroutineScope: CoroutineScope,
  controller: SyncController,
  applied: MutableState<Boolean>,
) {
  TextButton(
    onClick = {
      writeBooleanState(applied, false)
      coroutineScope.launch {
        controller.clearSync()
      }
    },
    content = SettingsViewLambdas.forgetLabel,
  )
}

@Composable
private fun clearButton(applied: MutableState<Boolean>) {
  // Only the flag is cleared; no controller method is called.
  TextButton(
    onClick = { writeBooleanState(applied, false) },
    content = SettingsViewLambdas.cancelDialogLabel,
  )
}
