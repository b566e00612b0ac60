/*
 * Builds the demo-library entry point: a button reads the shared app state from LocalAppState, and
 * pressing it opens a confirmation dialog whose confirm action starts the demo library sync on
 * that same state. The button's enabled flag and the status text are both read from that state, so
 * they recompose as syncing and messages change.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as AppText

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
            AppText(message, style = MaterialTheme.typography.bodySmall)
        }
        AppText(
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
        confirmButton = {
            TextButton(onClick = {
                // Dismiss first, then add the demo library.
                dismiss()
                state.syncDemoLibrary()
            }) {
                Text(Localizer.localize("Add Demo Library"))
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text(Localizer.localize("Cancel"))
            }
        },
        title = {
            Text(Localizer.localize("Try the Demo Library"))
        },
        text = {
            Text(Localizer.localize("Adds a library of free demo books."))
        },
    )
}
