package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.garrelia.core.reader.FormSession
import com.garrelia.core.reader.ReaderFormText
import java.io.File
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.Text as AppText

/** Entries of the form reader's overflow menu; each one closes the menu before starting its action. */
@Composable
private fun ColumnScope.FormMenuItems(
    scope: CoroutineScope,
    formState: State<FormUiState>,
    appState: AppState,
    formSession: FormSession,
    bookSession: BookSession,
    menuExpanded: MutableState<Boolean>,
    status: MutableState<String?>,
    recordPending: MutableState<Boolean>,
) {
    DropdownMenuItem(text = { Text("Fill form") }, onClick = {
        menuExpanded.value = false
        launchLoad(formSession, scope, appState, formState, status)
    })
    DropdownMenuItem(text = { Text("Convert to book") }, onClick = {
        menuExpanded.value = false
        launchRecordTitle(appState, bookSession, formSession, recordPending, scope, formState, status)
    })
    DropdownMenuItem(text = { Text("Export form") }, onClick = {
        menuExpanded.value = false
        launchExport(formSession, bookSession, scope, appState, formState, status) { name ->
            // Ask for a folder and pick a name there that does not overwrite an existing file.
            val dir = FilePicker.pickDirectory(ReaderFormText.directoryDialogTitle)
            // A cancelled folder dialog gives null, so no file is chosen.
            if (dir != null) nextFreeFile(dir, name) else null
        }
    })
}

/** Exports through a save dialog that suggests the export's file name. */
private fun exportWithSaveDialog(
    formSession: FormSession,
    bookSession: BookSession,
    scope: CoroutineScope,
    appState: AppState,
    formState: State<FormUiState>,
    status: MutableState<String?>,
) {
    // The user chooses the whole path here, whereas the menu's export picks a free name inside the
    // chosen folder.
    launchExport(formSession, bookSession, scope, appState, formState, status) { name ->
        FilePicker.pickSaveFile(ReaderFormText.saveDialogTitle, name)
    }
}

/** Opens the exported document with the system and flags the failure when that did not work. */
private fun openExported(document: ExportedDocument, openFailed: MutableState<Boolean>) {
    // Assigned on every call, so a successful open also clears a failure flagged by an earlier
    // attempt.
    openFailed.value = !FilePicker.openFile(document.file)
}

private fun hideDialog(dialogVisible: MutableState<Boolean>) {
    dialogVisible.value = false
}

/** Action buttons of the form dialog; each one hides the dialog before starting its action. */
@Composable
private fun FormDialogButtons(
    scope: CoroutineScope,
    formState: State<FormUiState>,
    appState: AppState,
    formSession: FormSession,
    bookSession: BookSession,
    dialogVisible: MutableState<Boolean>,
    status: MutableState<String?>,
    recordPending: MutableState<Boolean>,
    closing: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Passes true as an extra last argument, which the matching menu entry leaves out.
        TextButton(onClick = {
            dialogVisible.value = false
            launchLoad(formSession, scope, appState, formState, status, true)
        }) {
            Text("Fill form")
        }
        // Same extra true argument as Fill form, which the menu entry does not pass.
        TextButton(onClick = {
            dialogVisible.value = false
            launchRecordTitle(appState, bookSession, formSession, recordPending, scope, formState, status, true)
        }) {
            Text("Convert to book")
        }
        // closing is set before closeOrFinish runs, so anything reading it during the close
        // already sees true.
        TextButton(onClick = {
            dialogVisible.value = false
            closing.value = true
            closeOrFinish(appState, formState)
        }) {
            Text("Close")
        }
    }
}

@Composable
private fun FormDialogDismissButton(dialogVisible: MutableState<Boolean>) {
    // Cancel only hides the dialog and starts no action.
    TextButton(onClick = { dialogVisible.value = false }) {
        Text("Cancel")
    }
}

private fun dismissMessage(message: MutableState<String?>) {
    message.value = null
}

@Composable
private fun MessageOkButton(message: MutableState<String?>) {
    TextButton(onClick = { message.value = null }) {
        Text("OK")
    }
}

@Composable
private fun MessageText(text: String) {
    AppText(text)
}

private fun dismissError(error: MutableState<String?>) {
    error.value = null
}

@Composable
private fun ErrorOkButton(error: MutableState<String?>) {
    TextButton(onClick = { error.value = null }) {
        Text("OK")
    }
}
