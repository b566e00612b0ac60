/*
 * Shows the device-libraries part of the settings screen: a row for the local library, one row per
 * stored device library, and buttons to create an empty library or import a calibre folder. Rows
 * and counts are read from appState, and taps go through navigator to open screens. The local
 * state pickedFolder, creating, newName and deleting decides which dialog is showing. Each
 * dialog's confirm and dismiss actions reset that state, which closes it. One name dialog serves
 * both create and import, and a separate dialog confirms removal.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import com.garrelia.core.export.LibraryScanner
import com.garrelia.core.localization.Localizer
import com.garrelia.core.store.DeviceLibrary
import java.io.File

// ── Your libraries on this device ───────────────────────────────────────────────

@Composable
fun DeviceLibrariesSection() {
    // appState supplies the library store, the book counts, messages and the loaded path. Reading
    // libraryVersion from it below makes this section recompose when that value changes.
    val appState = LocalAppState.current
    val navigator = LocalActions.current

    // The import dialog is open while this holds a folder.
    var pickedFolder by remember { mutableStateOf<File?>(null) }
    // The name dialog is open to create an empty library while this is set.
    var creating by remember { mutableStateOf(false) }
    // The create and import flows share this name. Create clears it, and import fills it with the
    // folder's name so the user can edit it before confirming.
    var newName by remember { mutableStateOf("") }
    // The library whose removal is being confirmed.
    var deleting by remember { mutableStateOf<DeviceLibrary?>(null) }

    // Read for its effect on recomposition; the value itself is unused.
    appState.libraryVersion

    settingsHeader(Localizer.localize("On This Device"))

    val localCount = LibraryActions.countBooksInLibrary(appState, "local:")
    linkRow(Localizer.localize("Local Library"), value = Localizer.localize("%1\$@ books", localCount)) {
        navigator.openScreen(AppAction.Local)
    }
    // Imported libraries: tapping a row opens it, the button asks to remove it.
    for (library in appState.deviceLibraryStore.getLibraries()) {
        // The row is at most 600dp wide, so the remove button stays near the library name on wide
        // windows.
        Row(Modifier.widthIn(max = 600.dp), verticalAlignment = Alignment.CenterVertically) {
            // The row takes the space the button leaves.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                linkRow(
                    library.name,
                    value = Localizer.localize("%1\$@ books",
                        LibraryActions.countBooksInLibrary(appState, library.localKey)),
                ) { navigator.openScreen(AppAction.DeviceLibrary(library.localKey)) }
            }
            // This only records the library. The removal dialog at the end of the section opens
            // because deleting is now set, and nothing is deleted until it is confirmed.
            TextButton(onClick = { deleting = library }) {
                Text(AppStrings.removeLabel())
            }
        }
    }

    // Create an empty library, or import a calibre library from its folder.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The name is cleared so a name typed in an earlier dialog does not carry over into this
        // one.
        androidx.compose.material3.OutlinedButton(onClick = {
            newName = ""
            creating = true
        }) { Text(AppStrings.newLibraryLabel()) }
        // If the folder chooser returns null, the click ends with no change. findLibraryRoot may
        // return a folder other than the one picked, and that root's name becomes the default: a
        // root folder named Books gives newName "Books". If no root is found, a message is shown
        // and no dialog opens.
        androidx.compose.material3.OutlinedButton(
            onClick = {
                val folder = chooseFolder(AppStrings.importLibraryLabel()) ?: return@OutlinedButton
                LibraryScanner.findLibraryRoot(folder)?.let { pickedFolder = it; newName = it.name }
                    ?: appState.showMessage(Localizer.localize("The folder must contain metadata.db."))
            },
        ) { Text(AppStrings.importLibraryLabel()) }
    }
    settingsFooter(Localizer.localize(
        "Libraries kept on this device, apart from any server. A calibre " +
            "library is copied in from its folder — the one holding metadata.db — " +
            "and checked against its database on the way."
    ))

    if (creating || pickedFolder != null) {
        // When creating is true, the dialog acts as a create even if pickedFolder is also set. The
        // flag is read once per composition and used by both the confirm action and the hint.
        val isCreate = creating
        AlertDialog(
            onDismissRequest = { creating = false; pickedFolder = null },
            confirmButton = {
                val chosen = pickedFolder
                Button(
                    enabled = newName.isNotBlank(),
                    onClick = {
                        // A new library is made either way; an import then adds the calibre
                        // library's books to it, read from the folder's metadata.db.
                        if (ensureDeviceLibrary(appState)) {
                            // The confirm button is disabled for blank names, so the trimmed name
                            // is never empty: "  Fiction " becomes "Fiction". If
                            // ensureDeviceLibrary returns false, nothing is created, but the
                            // dialog still closes below.
                            val library = LibraryActions.openDeviceLibrary(appState, newName.trim())
                            if (!isCreate && chosen != null) {
                                // The new library's key is stored as the loaded path before
                                // addFiles is called with the chosen root folder.
                                appState.loadedPath = library.localKey
                                BookImporter.addFiles(appState, listOf(chosen))
                            }
                            // Create and import both end on the new library's screen.
                            navigator.openScreen(AppAction.DeviceLibrary(library.localKey))
                        }
                        creating = false
                        pickedFolder = null
                    }
                ) { Text(AppStrings.confirmLabel()) }
            },
            dismissButton = {
                TextButton(onClick = { creating = false; pickedFolder = null }) { Text(AppStrings.cancelLabel()) }
            },
            title = { Text(AppStrings.libraryNameLabel()) },
            text = {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Only an import needs the folder hint.
                    if (!isCreate) {
                        Text(Localizer.localize("The folder must contain metadata.db."))
                    }
                    androidx.compose.material3.OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        singleLine = true,
                        label = { Text(AppStrings.libraryNameLabel()) },
                    )
                }
            },
        )
    }

    // The body text depends on the book count. A library holding books gets the longer note that
    // the calibre source folder is left untouched, and an empty one gets a short warning.
    deleting?.let { library ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                Button(onClick = {
                    // Close the reader before the library is removed.
                    appState.closeSession()
                    LibraryActions.removeDeviceLibrary(appState, library.id)
                    appState.showMessage(Localizer.localize("Removed %1\$@", library.name))
                    deleting = null
                }) { Text(AppStrings.removeLabel()) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text(AppStrings.cancelLabel()) }
            },
            title = { Text(Localizer.localize("Remove %1\$@?", library.name)) },
            text = {
                Text(
                    if (LibraryActions.countBooksInLibrary(appState, library.localKey) > 0)
                        Localizer.localize(
                            "This removes every book read into this device from the " +
                                "calibre library. The library itself is untouched, " +
                                "and can be imported again."
                        )
                    else Localizer.localize("This cannot be undone.")
                )
            },
        )
    }
}
