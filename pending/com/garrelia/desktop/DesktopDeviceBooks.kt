package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as localizeText
import com.garrelia.core.export.ImportedItem
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.BookFileResolver
import com.garrelia.core.readers.DeviceBookDevice
import com.garrelia.core.readers.DeviceBookDevices
import com.garrelia.core.readers.DeviceRoomCheck
import com.garrelia.core.readers.DeviceSendTracker

/**
 * Dialog that sends either an imported item or the selected linked files of a book to the chosen
 * devices. Send stays disabled until every condition in canSend holds, and closing happens right
 * after the send is handed off.
 */
@Composable
@Suppress("LongMethod")
fun SendToDeviceDialog(
    book: BookRecord?,
    item: ImportedItem?,
    onDismiss: () -> Unit,
) {
    val appState = LocalAppState.current
    val deviceBookGateway = appState.markupCache.deviceBookGateway()
    // One instance per dialog, shared by every device row.
    val claspMarkupStorage = remember { DeviceSendTracker() }
    var devices by remember { mutableStateOf<DeviceBookDevices?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var sendToAllDevices by remember { mutableStateOf(true) }
    var selectedDeviceNames by remember { mutableStateOf(setOf<String>()) }
    var selectedFileNames by remember { mutableStateOf(setOf<String>()) }
    var syncReadingPosition by remember { mutableStateOf(true) }

    // Keyed on the book id, so the file list is resolved again only when a different book is
    // shown.
    val claspMarkupFiles = remember(book?.id()) {
        book?.let { BookFileResolver.filesFor(it) }.orEmpty()
    }
    val myBooksFilesCount = book?.let { appState.myBooksFiles(it).size } ?: 0
    val shelvesCount = book?.let { appState.pageTurnCallback.shelvesFor(it.id()).size } ?: 0

    val reachableRoom = devices?.room()
    // Gateway defaults stand in until the device list has loaded.
    val roomByteLimit = reachableRoom?.maxFileBytes() ?: deviceBookGateway.defaultMaxFileBytes()
    val roomBookLimit = reachableRoom?.maxBooks() ?: deviceBookGateway.defaultMaxBooks()
    val availableDevices = devices?.devices()?.filter { it.isAvailable() }.orEmpty()
    // A non-empty selection gets a fixed overhead added on top of the file sizes.
    val estimatedBytes = item?.sizeBytes()
        ?: claspMarkupFiles.filter { file -> file.id() in selectedFileNames }.sumOf { it.sizeBytes() ?: 0L }
            .let { total -> if (total == 0L) 0L else total + 24576 }
    // With files of 100000 and 50000 bytes selected, the estimate is 174576. Until devices load
    // there is no room to check, so the status counts as Fits, but canSend stays false because
    // devices is still null.
    val roomStatus = reachableRoom?.check(estimatedBytes) ?: DeviceRoomCheck.Fits
    // Selected ids of devices that are no longer available are dropped here. The click handler
    // recomputes the same list, so the two must stay in step.
    val selectedDevices = if (sendToAllDevices) {
        availableDevices
    } else {
        availableDevices.filter { device -> device.id() in selectedDeviceNames }
    }
    val selectedDeviceNamesList = selectedDevices.map(DeviceBookDevice::name)
    // Only a single target shows its own name. Zero or several targets fall back to the generic
    // label.
    val selectedTargetsLabel = if (selectedDeviceNamesList.size == 1) {
        selectedDeviceNamesList.single()
    } else {
        localizeText("your other devices")
    }
    val canSend = devices?.isConnected() == true &&
        availableDevices.isNotEmpty() &&
        estimatedBytes > 0L &&
        roomStatus == DeviceRoomCheck.Fits &&
        (sendToAllDevices || selectedDeviceNames.isNotEmpty()) &&
        (item != null || selectedFileNames.isNotEmpty())

    val eInkTheme = LocalAppTheme.current

    // Runs once for the life of the dialog. A failed load is not retried: devices stays null, the
    // error text is shown, and Send stays disabled.
    LaunchedEffect(Unit) {
        try {
            val loadedDevices = deviceBookGateway.loadDevices()
            devices = loadedDevices
            // Preselect the first file that fits on the device.
            claspMarkupFiles
                .firstOrNull { file -> (file.sizeBytes() ?: 0L) <= loadedDevices.room().maxFileBytes() }
                ?.let { selectedFileNames = setOf(it.id()) }
        } catch (failure: Exception) {
            // Exceptions without a message fall back to the class name, so the error line is never
            // empty.
            error = failure.message ?: failure.javaClass.simpleName
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    val targets = if (sendToAllDevices) {
                        availableDevices
                    } else {
                        availableDevices.filter { device -> device.id() in selectedDeviceNames }
                    }
                    appState.sendToDevices(
                        deviceBookGateway,
                        book,
                        item,
                        claspMarkupFiles.filter { file -> file.id() in selectedFileNames },
                        targets.map(DeviceBookDevice::id),
                        syncReadingPosition,
                    )
                    onDismiss()
                },
                enabled = canSend,
            ) {
                Text(localizeText("Send to %1\$@", selectedTargetsLabel))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(localizeText("Cancel"))
            }
        },
        title = {
            Text(localizeText("Send to Device"))
        },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 520.dp, max = 720.dp),
                verticalArrangement = Arrangement.spacedBy(eInkTheme.spacing.gap),
            ) {
                Text(
                    localizeText("My Books files: %1\$@ • Bookshelves: %2\$@", myBooksFilesCount, shelvesCount),
                    style = eInkTheme.typography.body,
                )

                // Shown only for a book with no linked files. An imported item needs no files.
                if (book != null && claspMarkupFiles.isEmpty()) {
                    Text(
                        localizeText("No My Books files are linked for this book. Add files in the Library tab first."),
                        style = eInkTheme.typography.body,
                        color = eInkTheme.currentPalette.warning,
                    )
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Checkbox(checked = sendToAllDevices, onCheckedChange = { checked -> sendToAllDevices = checked })
                    Text(localizeText("Send to all your devices"))
                }

                // The per-device list only matters when not sending to all devices.
                if (!sendToAllDevices) {
                    when {
                        devices == null -> Text(
                            localizeText("Checking device list…"),
                            style = eInkTheme.typography.body,
                            color = eInkTheme.currentPalette.inkSecondary,
                        )
                        availableDevices.isEmpty() -> Text(
                            localizeText("No devices are available."),
                            style = eInkTheme.typography.body,
                            color = eInkTheme.currentPalette.error,
                        )
                        else -> {
                            Text(
                                localizeText("Devices:"),
                                style = eInkTheme.typography.body,
                                color = eInkTheme.currentPalette.inkSecondary,
                            )
                            availableDevices.forEachIndexed { index, device ->
                                DeviceRow(
                                    device,
                                    index,
                                    claspMarkupStorage,
                                    device.id() in selectedDeviceNames,
                                ) {
                                    // Toggles on each click, whatever the checkbox state.
                                    selectedDeviceNames = if (device.id() in selectedDeviceNames) {
                                        selectedDeviceNames - device.id()
                                    } else {
                                        selectedDeviceNames + device.id()
                                    }
                                }
                            }
                        }
                    }
                }

                // File checkboxes appear only for two or more files. With exactly one file, only
                // the preselection in the load effect can select it, so a single file larger than
                // the device limit leaves Send disabled.
                if (claspMarkupFiles.size > 1) {
                    Text(
                        localizeText("My Books files:"),
                        style = eInkTheme.typography.body,
                        color = eInkTheme.currentPalette.inkSecondary,
                    )
                    claspMarkupFiles.forEach { file ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Checkbox(
                                checked = file.id() in selectedFileNames,
                                onCheckedChange = { checked ->
                                    selectedFileNames = if (checked) selectedFileNames + file.id() else selectedFileNames - file.id()
                                },
                            )
                            Text(file.displayName() ?: file.id())
                        }
                    }
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Checkbox(checked = syncReadingPosition, onCheckedChange = { checked -> syncReadingPosition = checked })
                    Text(localizeText("Sync reading position"))
                }

                if (estimatedBytes > 0L) {
                    Text(
                        localizeText("Estimated upload: %1\$@ bytes", estimatedBytes),
                        style = eInkTheme.typography.body,
                        color = eInkTheme.currentPalette.inkSecondary,
                    )
                }
                // Shown only when there is something to send, so an empty selection never reports
                // a room problem.
                if (estimatedBytes > 0L && roomStatus != DeviceRoomCheck.Fits) {
                    Text(
                        localizeText(
                            "The device cannot take this send: files up to %d bytes, up to %d books.",
                            roomByteLimit,
                            roomBookLimit,
                        ),
                        style = eInkTheme.typography.body,
                        color = eInkTheme.currentPalette.warning,
                    )
                }

                error?.let { message ->
                    Text(message, color = eInkTheme.currentPalette.error)
                }
            }
        },
    )
}
