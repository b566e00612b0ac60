package com.garrelia.desktop

import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.DeviceBookDevice
import com.garrelia.core.readers.DeviceScope
import kotlinx.coroutines.launch

private fun launchSendToDevice(
    devices: List<DeviceBookDevice>,
    text: String,
    files: List<BookFile>,
    selectedDevices: Int,
    selectedFiles: Int,
    onStart: () -> Unit,
    controller: LibraryController,
    sendToAll: MutableState<Boolean>,
    deviceIds: MutableState<Set<String>>,
    formats: MutableState<Set<String>>,
    flag: MutableState<Boolean>,
    record: BookRecord?,
    deviceSend: com.garrelia.core.readers.DeviceSendManager,
    importedItem: com.garrelia.core.export.ImportedItem?,
) {
    // Scope and formats are fixed at click time, before the coroutine starts, so later changes to
    // the dialog do not affect a send already under way.
    val scope = if (readFlag(sendToAll)) {
        DeviceScope.AllDevices
    } else {
        val known = devices.map { it.id }
        // Keeps the order of the devices list and drops chosen ids that no listed device has.
        val ids = known.filter { it in readNameSet(deviceIds) }
        DeviceScope.DeviceList(ids)
    }
    // Follows file order; two files with the same format name give that tag twice.
    val tags = files.map { it.formatName }.filter { it in readTagSet(formats) }
    val immediate = (selectedDevices > 0 || selectedFiles > 0) && readOtherFlag(flag)
    // Runs before the send starts, even when neither a record nor an imported item is given.
    onStart()
    controller.scope.launch {
        // A record wins over an imported item.
        if (record != null) {
            deviceSend.sendBook(record, tags, immediate, scope, text)
        } else if (importedItem != null) {
            deviceSend.sendFile(importedItem.file, importedItem.displayName, scope, text)
        }
    }
}

@androidx.compose.runtime.Composable
private fun SendButton(
    enabled: Boolean,
    devices: List<DeviceBookDevice>,
    text: String,
    files: List<BookFile>,
    selectedDevices: Int,
    selectedFiles: Int,
    onStart: () -> Unit,
    controller: LibraryController,
    record: BookRecord?,
    deviceSend: com.garrelia.core.readers.DeviceSendManager,
    importedItem: com.garrelia.core.export.ImportedItem?,
    sendToAll: MutableState<Boolean>,
    deviceIds: MutableState<Set<String>>,
    formats: MutableState<Set<String>>,
    flag: MutableState<Boolean>,
) {
    // A disabled button tells screen readers why it cannot be used yet.
    val sendHint =
        androidx.compose.ui.Modifier.semantics {
            if (!enabled) {
                contentDescription =
                    Localizer.localize("Send") + ". " + Localizer.localize("Choose a device and a format that fits first.")
            }
        }
    // The state holders are not keys here: they are read only when the click runs, so the lambda
    // picks up the current choices without being rebuilt.
    val sendAction =
        androidx.compose.runtime.remember(devices, text, files, onStart, controller, record, deviceSend, importedItem, selectedDevices, selectedFiles) {
            {
                launchSendToDevice(
                    devices, text, files, selectedDevices, selectedFiles, onStart, controller,
                    sendToAll, deviceIds, formats, flag, record, deviceSend, importedItem,
                )
            }
        }
    TextButton(
        onClick = sendAction,
        modifier = sendHint,
        enabled = enabled,
    ) { androidx.compose.material3.Text(Localizer.localize("Send")) }
}

@androidx.compose.runtime.Composable
private fun CancelButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        androidx.compose.material3.Text(Localizer.localize("Cancel"))
    }
}
