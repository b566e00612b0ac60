/*
 * Builds the notes-and-markup settings pane and the credential forms for sending highlights to
 * Readwise and Notion. NotesAndMarkupSettings reads notePreferences from the app state and saves
 * each edit by handing a modified copy to updateNotePreferences. Its button sets a local flag that
 * opens a dialog holding HighlightServicesForm for both services. HighlightServicesForm keeps its
 * own field text, seeded once from stored values, saves on every keystroke and then calls
 * `changed`. HighlightServiceSetupDialog relies on that callback to bump a counter and recheck
 * whether its action button can be enabled.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.model.NotePlacement
import com.garrelia.core.notes.NoteExporter
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenu
import androidx.compose.foundation.layout.Box

/* The notes settings: the name notes are signed with (left empty, the account's), whether a note's author
 * is shown, and where a note's words go in a book whose text reflows. Also opens the Readwise and Notion
 * setup in a dialog. */
@Composable
internal fun NotesAndMarkupSettings() {
    // Every edit in this pane is written through this app state rather than kept locally, so
    // nothing waits for a save step.
    val appState = LocalAppState.current

    // The fields below show values from this snapshot, so a field shows a change only once the
    // value stored through updateNotePreferences reaches notePreferences again.
    val notes = appState.notePreferences

    // Only this composable sees this flag, and it is lost if the pane leaves composition, so the
    // dialog starts closed each time.
    var showingHighlightServices by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),

        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        FormHeader(localized("Notes and Markup"))

        // The name is stored exactly as typed, spaces included, unlike the credentials below,
        // which are saved trimmed.
        OutlinedTextField(
            value = notes.authorName,
            onValueChange = { value ->
                appState.updateNotePreferences { preferences -> preferences.copy(authorName = value) }
            },

            label = { Text(localized("Your Name on Notes")) },
            /* Left empty, the signed-in account's name is used. */
            placeholder = {
                Text(appState.navigationState.user?.name?.takeIf { it.isNotBlank() } ?: localized("Your name"))
            },
            singleLine = true,

            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    // The description repeats the label, so screen readers announce the same words
                    // that are shown.
                    contentDescription = localized("Your Name on Notes")
                }
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight takes the remaining width, which pushes the switch to the row's right
            // edge.
            Text(localized("Show Who Wrote Notes"), Modifier.weight(1f))
            Switch(
                checked = notes.showsAuthors,
                onCheckedChange = { value ->
                    appState.updateNotePreferences { preferences -> preferences.copy(showsAuthors = value) }
                }
            )
        }

        // Passing null as inherited leaves out the Default entry, so every choice here is a
        // concrete placement, stored through withPlacement rather than a plain copy.
        NotePlacementPicker(
            notes.placement,

            null,

            { placement ->
                appState.updateNotePreferences { preferences ->
                    preferences.withPlacement(placement ?: NotePlacement.auto)
                }
            }
        )

        // This button only raises the flag; the dialog itself is drawn after the Column.
        TextButton(
            onClick = { showingHighlightServices = true }
        ) {
            Text(localized("Readwise and Notion"))
        }

        // The explanation sits last in the column, under the controls it describes.
        DialogMessage(
            localized(
                "Every note, highlight, sticky note, text box and drawing you make is signed with this name (left empty: your Calibre Reader account's). Sticky notes and text boxes show it small, as do notes; turned off, no names are shown, yours or others'. Position: where a note's words go in a book whose text reflows, unless the note has its own (in its Look)."
            )
        )
    }

    // The dialog is drawn outside the Column and appears only while the flag is set.
    if (showingHighlightServices) {
        // Both dismissing and Done only clear the flag, because every edit in the form is already
        // saved as it is typed.
        AlertDialog(
            onDismissRequest = { showingHighlightServices = false },
            confirmButton = {
                TextButton(
                    onClick = { showingHighlightServices = false }
                ) {
                    // Done is the only button, since there is nothing to confirm or undo.
                    Text(localized("Done"))
                }
            },
            title = { Text(localized("Readwise and Notion")) },
            text = { HighlightServicesForm(null) },
        )
    }
}

/* The credential fields for Readwise and Notion. `only` names the one service to show ("Readwise" or
 * "Notion"; null shows both), and `changed` runs after every edit, once the value has been saved. */
@Composable
internal fun HighlightServicesForm(only: String?, changed: () -> Unit = {}) {
    // The form reads and writes credentials through the same app state that the setup dialog
    // checks.
    val appState = LocalAppState.current

    // The field is seeded from the stored token once per composition and then keeps the raw typed
    // text, while the saved value is trimmed: typing " abc " shows " abc " but stores "abc".
    var readwiseToken by remember {
        mutableStateOf(
            trimmedSetting(appState, "highlights:readwise") ?: ""
        )
    }
    // The Notion secret follows the same rule: seeded once, shown as typed, stored trimmed.
    var notionSecret by remember {
        mutableStateOf(
            trimmedSetting(appState, "highlights:notion") ?: ""
        )
    }
    // The page link is seeded from preferences, not from the token store, and is never trimmed or
    // cleared to null.
    var notionPageLink by remember { mutableStateOf(appState.preferences.notionParentPage) }

    // The fixed width keeps the dialog from resizing as the sections above and below appear.
    Column(modifier = Modifier.width(480.dp)) {

        // Any value other than "Notion" shows this section. Null shows both sections, and so does
        // an unexpected string such as "readwise", because it matches neither name.
        if (only != "Notion") {
            FormHeader("Readwise")

            // The token is masked on screen, but the value is saved on every keystroke, not when
            // the field loses focus.
            OutlinedTextField(
                value = readwiseToken,
                onValueChange = { nextToken ->
                    readwiseToken = nextToken

                    val trimmed = nextToken.trim()

                    /* A blank token clears the setting. */
                    appState.setSpokenSetting("highlights:readwise", trimmed.ifEmpty { null })

                    changed()
                },
                visualTransformation = PasswordVisualTransformation(),
                label = { Text(localized("Readwise Token")) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        contentDescription = localized("Readwise Token")
                    }
            )

            // The browser page is only opened here; the token must be pasted back in by hand.
            TextButton(
                onClick = {
                    BrowserLauncher.openUrl("https://readwise.io/access_token")
                }
            ) {
                Text(localized("Open in Browser"))
            }
            DialogMessage(
                localized("Highlights sent to Readwise are kept there once: sending a book’s again adds only its new ones.")
            )
        }

        // This mirrors the check above: any value other than "Readwise", null included, shows the
        // Notion section.
        if (only != "Readwise") {
            FormHeader("Notion")

            // The secret is stored under the same key that HighlightServiceSetupDialog checks for
            // readiness.
            OutlinedTextField(
                value = notionSecret,
                onValueChange = { nextSecret ->
                    notionSecret = nextSecret

                    val trimmed = nextSecret.trim()

                    /* A blank secret clears the setting. */
                    appState.setSpokenSetting("highlights:notion", trimmed.ifEmpty { null })

                    changed()
                },
                visualTransformation = PasswordVisualTransformation(),
                label = { Text(localized("Notion Connection Secret")) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        contentDescription = localized("Notion Connection Secret")
                    }
            )

            // Unlike the secrets, the link goes through updatePreferences, so an empty field
            // stores an empty string rather than removing the setting.
            OutlinedTextField(
                value = notionPageLink,
                onValueChange = { value ->
                    notionPageLink = value
                    appState.updatePreferences { preferences -> preferences.copy(notionParentPage = value) }
                    changed()
                },
                label = { Text(localized("Link to a Notion Page")) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        contentDescription = localized("Link to a Notion Page")
                    }
            )

            TextButton(
                onClick = {
                    BrowserLauncher.openUrl("https://www.notion.so/profile/integrations")
                }
            ) {
                Text(localized("Open in Browser"))
            }
            DialogMessage(
                localized("Make an internal connection in Notion and copy its secret. Open the page books’ notes should go under, add the connection to it (••• › Connections), then copy the page’s link here. Each book’s notes become a page of their own under it.")
            )
        }
    }
}

/* Shows one service's credential fields before sending highlights to it; the action button is enabled
 * only once that service's credentials are set. */
@Composable
internal fun HighlightServiceSetupDialog(

    /* "Readwise" or "Notion". */
    service: String,

    /* Closes without acting. */
    dismiss: () -> Unit,

    /* The action button's label. */
    action: String = localized("Send"),

    /* Runs when the action button is pressed. */
    go: () -> Unit,
) {
    // The readiness check reads its settings from this state, not from the form's own field
    // values.
    val appState = LocalAppState.current

    /* Bumped on every edit in the form, so the readiness check below is read again. */
    var nonce by remember { mutableStateOf(0) }

    // Because ready() runs while the confirm button is composed, it rechecks the stored settings
    // each time nonce changes. Any service other than "Readwise" is checked as Notion.
    fun ready() = nonce >= 0 /* read so the recomposition lands */
            && if (service == "Readwise") {
                // Readwise needs only a token that is non-empty after trimming.
                trimmedSetting(appState, "highlights:readwise") != null
            } else {
                // Notion needs both a secret and a link from which extractPageId finds a page id,
                // so a saved but unparseable link keeps the button disabled.
                trimmedSetting(appState, "highlights:notion") != null
                        && NoteExporter.extractPageId(appState.preferences.notionParentPage) != null
            }

    // Pressing the action only calls go; closing the dialog afterwards is left to the caller
    // through its own state.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = { go() },
                enabled = ready()
            ) {
                // The label defaults to the localized "Send" but can be replaced by the caller.
                Text(action)
            }
        },
        dismissButton = {
            TextButton(
                onClick = dismiss
            ) {
                // Cancel calls the same dismiss as clicking outside the dialog, so the two cannot
                // behave differently.
                Text(localized("Cancel"))
            }
        },
        title = {
            Text(service)
        },
        text = {
            HighlightServicesForm(service, changed = { nonce += 1 })
        },
    )
}

/** A line of explanation under a settings form. */
@Composable
private fun DialogMessage(text: String) {
    // The small, muted style sets these explanations apart from the controls above them.
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Where a note's words go in reflowed text: a menu of the placements. With [inherited] given, its
 * first entry leaves the choice to it (picked as null).
 */
@Composable
private fun NotePlacementPicker(current: NotePlacement?, inherited: NotePlacement?, pick: (NotePlacement?) -> Unit) {
    // This flag only opens the menu; choosing an entry or dismissing the menu closes it again.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(localized("Position"), Modifier.weight(1f))
        Box {
            TextButton(onClick = { open = true }) {
                // The button shows the current placement's label; with none, "Default (X)" when an
                // inherited X is given; otherwise auto's label. For example, current null with an
                // inherited X reads "Default (X)".
                Text(current?.label ?: inherited?.let { localized("Default (%1\$@)", it.label) } ?: NotePlacement.auto.label)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Only this entry passes null to pick, and it appears only when an inherited
                // placement exists.
                if (inherited != null) {
                    DropdownMenuItem(
                        text = { Text(localized("Default (%1\$@)", inherited.label)) },
                        onClick = { open = false; pick(null) },
                    )
                }
                // Every placement is listed in the enum's declaration order, after the optional
                // Default entry.
                for (placement in NotePlacement.entries) {
                    DropdownMenuItem(text = { Text(placement.label) }, onClick = { open = false; pick(placement) })
                }
            }
        }
    }
}

/** The stored secret [key] without its surrounding spaces; null when none is stored. */
private fun trimmedSetting(appState: AppState, key: String): String? =
    appState.storedToken(key)?.trim()?.takeIf { it.isNotEmpty() }
