package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Tablet
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize
import com.garrelia.core.media.mediaTypeOf
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.DeviceBookDevice
import com.garrelia.core.readers.DeviceBookDevices
import com.garrelia.core.readers.DeviceBookLimit
import com.garrelia.core.readers.ReaderMessageFormatter
import com.garrelia.core.support.LockedFeature

/**
 * Returns a new set with item removed if present, otherwise added; duplicates in values collapse.
 * Example: toggled([a, b], b) = {a}, and toggled([a], c) = {a, c}.
 */
internal fun <T> toggled(values: Collection<T>, item: T): Set<T> {
    return if (values.contains(item)) {
        (values.subtract(setOf(item))).toSet()
    } else {
        (values.plus(item)).toSet()
    }
}

data class ContextMenuItem(
    val title: String,
    val icon: ImageVector,
    val isDestructive: Boolean,
    val action: () -> Unit,
)

/**
 * A record with a blank sid gets no menu entry, so callers must skip a null result.
 */
fun LibraryController.sendToDeviceMenuItem(rec: BookRecord): ContextMenuItem? {
    if (rec.sid.isBlank()) {
        return null
    }
    return ContextMenuItem(
        localize("Send to My Devices"),
        Icons.Outlined.Tablet,
        false,
        { confirmFlow(this, rec) },
    )
}

/**
 * The family icon is tried first, then the type icon, then the generic devices icon.
 */
private fun deviceIcon(device: DeviceBookDevice): ImageVector {
    val brandIcon = Icons.Outlined.getOrNull(device.family)
    if (brandIcon != null) return brandIcon
    return Icons.Outlined.getOrNull(device.type) ?: Icons.Outlined.Devices
}

@Composable
private fun choice(
    title: String,
    detail: String?,
    checked: Boolean,
    enabled: Boolean = true,
    overLimit: Boolean = false,
    onChange: (Boolean) -> Unit,
) {
    // The row is merged into one checkbox node so the title and detail are read with its on/off
    // state. A disabled row ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(
                enabled = enabled,
                role = Role.Checkbox,
                onClick = { onChange(!checked) },
            )
            .semantics(mergeDescendants = true) {
                toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A null onCheckedChange leaves the click to the row, so one tap toggles once and the
        // whole row is the touch target.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = title,
                color = if (enabled) MaterialTheme.colorScheme.onSurface else mutedColor(),
            )
            if (detail != null) {
                // The detail is shown in the error colour only when the format is over the size
                // limit.
                val color = if (overLimit) MaterialTheme.colorScheme.error else mutedColor()
                Text(
                    text = detail,
                    color = color,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
fun SendToDeviceDialog(
    record: BookRecord?,
    controller: LibraryController,
    formatter: ReaderMessageFormatter,
    limitBytes: Long,
    onDismiss: () -> Unit,
    dispatcher: ActionDispatcher,
) {
    val deviceLimit = DeviceBookLimit.none
    val waitLimit = 0
    // A null value means the device list has not arrived yet, which shows the spinner branch
    // below.
    var devices by remember { mutableStateOf<DeviceBookDevices?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The dialog starts with every other device chosen. Individual picks only count once a device
    // row turns this off.
    var allDevices by remember { mutableStateOf(true) }
    var selectedDevices by remember { mutableStateOf(emptySet<String>()) }
    var selectedFiles by remember { mutableStateOf(emptySet<String>()) }
    var includeOther by remember { mutableStateOf(false) }
    // Keyed on record, so the sendable formats are worked out again only when a different record
    // is shown.
    val sendable: List<BookFile> = remember(record) {
        record?.let { controller.sendableFiles(it) } ?: emptyList()
    }
    val imported = record?.let { controller.importedWithCount(it.id) }
    val activeReader = controller.activeReader()
    // Only imported files for which readableMarkedUpBy returns null for the active reader are
    // kept. With no record or no active reader, the list is empty.
    val markupFiles = if (imported != null && activeReader != null) {
        imported.first.filter { f -> f.readableMarkedUpBy(activeReader) == null }
    } else {
        emptyList()
    }
    val markupOther = imported?.second ?: 0
    val otherDevices = devices?.devices.orEmpty()
    // This counts only the selected formats, and unknown sizes count as 0. Example: EPUB of
    // 2,000,000 bytes plus a PDF with no size gives 2,000,000.
    val estimatedBytes = sendable
        .filter { selectedFiles.contains(it.formatName) }
        .sumOf { it.sizeBytes ?: 0L }

    // Keyed on Unit, so the device list is fetched once while the dialog stays shown and is not
    // fetched again when record changes. A failure stores its message in place of a list.
    LaunchedEffect(Unit) {
        runCatching { controller.deviceBookDevices() }
            .onSuccess { devices = it }
            .onFailure { error = it.message }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val chosen = if (allDevices) otherDevices.map { it.id } else selectedDevices.toList()
                    onDismiss()
                    dispatcher.sendToDevices(record, chosen, selectedFiles.toList(), includeOther)
                },
                enabled = devices?.isUnlocked == true && otherDevices.isNotEmpty(),
            ) {
                Text(localize("Send"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(localize("Cancel"))
            }
        },
        title = { Text(localize("Send to My Devices")) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(420.dp, 560.dp)
                    .heightIn(max = 620.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                val loaded = devices
                // One of: why it cannot be sent, the error, the wait, the lock, no devices, or the choice itself.
                if (record != null && mediaTypeOf(record) != null) {
                    Text(
                        localize(
                            "Albums, TV shows and movies cannot be sent to your devices: books only, %1$@ at most.",
                            formatter.formatSize(limitBytes),
                        )
                    )
                    Text(
                        localize("%1$@ sends it another way.", otherSenderName(record)),
                        color = mutedColor(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (record != null && sendable.isEmpty()) {
                    Text(
                        localize(
                            "This has no format that can be sent to your devices: books only (EPUB, PDF, MOBI, comics and the like)."
                        )
                    )
                } else if (error != null) {
                    // error is a var-delegated state, so it is read with !! after the null check.
                    Text(error!!, color = MaterialTheme.colorScheme.error)
                } else if (loaded == null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text(
                            localize("Asking which of your devices are signed in\u2026"),
                            color = mutedColor(),
                        )
                    }
                } else if (!loaded.isUnlocked) {
                    Text(LockedFeature.deviceBooks.lockedMessage())
                    TextButton(
                        onClick = {
                            onDismiss()
                            dispatcher.showUnlock(LockedFeature.deviceBooks)
                        },
                    ) {
                        Text(localize("Unlock"))
                    }
                } else if (loaded.devices.isEmpty()) {
                    Text(
                        localize(
                            "You are signed in to this account on no other device. Sign in on your iPad, Mac, Android phone or computer to send it books."
                        )
                    )
                    SignInOnOtherDevices(Modifier.padding(top = 8.dp))
                } else {
                    Text(
                        localize("To", "recipient"),
                        color = mutedColor(),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clickable(
                                enabled = otherDevices.isNotEmpty(),
                                role = Role.RadioButton,
                            ) { allDevices = true }
                            .semantics(mergeDescendants = true) { selected = allDevices },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            localize("All My Other Devices (%1$@)", otherDevices.size),
                            Modifier.weight(1f),
                        )
                        if (allDevices) {
                            Icon(
                                Icons.Outlined.Check,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                    // A device shows as ticked only while "All" is off. Tapping any device first
                    // switches to picking devices one by one, then flips that device in
                    // selectedDevices.
                    for (device in loaded.devices) {
                        deviceRow(
                            device,
                            waitLimit,
                            formatter,
                            !allDevices && selectedDevices.contains(device.id),
                        ) {
                            allDevices = false
                            selectedDevices = toggled(selectedDevices, device.id)
                        }
                    }
                    if (record != null) {
                        HorizontalDivider(Modifier.padding(vertical = 4.dp))
                        Text(
                            if (sendable.size > 1) localize("Formats") else localize("Format"),
                            color = mutedColor(),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        for (file in sendable) {
                            val size = file.sizeBytes
                            // A missing size counts as 0, so a format of unknown size is never
                            // over the limit and gets no detail line. Example: with a 50 MB limit,
                            // a 60 MB PDF is over the limit and its row is disabled.
                            val overLimit = (size ?: 0L) > limitBytes
                            val detail = size?.let {
                                if (overLimit) {
                                    localize(
                                        "%1$@, over the %2$@ a book may be",
                                        formatter.formatSize(it),
                                        formatter.formatSize(limitBytes),
                                    )
                                } else {
                                    formatter.formatSize(it)
                                }
                            }
                            // Over-limit rows are passed enabled = false. Since selectedFiles
                            // changes only in this callback, an over-limit format can never be
                            // selected.
                            choice(
                                file.formatName,
                                detail,
                                selectedFiles.contains(file.formatName),
                                !overLimit,
                                overLimit,
                            ) { checked ->
                                selectedFiles = if (checked) {
                                    selectedFiles + file.formatName
                                } else {
                                    selectedFiles - file.formatName
                                }
                            }
                        }
                        // The extra-parts choice appears only when there is at least one such file
                        // or another counted part.
                        if (markupFiles.size > 0 || markupOther > 0) {
                            choice(otherPartsLabel(markupFiles.size, markupOther), null, includeOther) {
                                includeOther = it
                            }
                        }
                        Text(
                            localize(
                                "It goes whole, with its cover and details, as Share Whole Book sends it; your other device adds it to a library as it was."
                            ),
                            color = mutedColor(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    HorizontalDivider(Modifier.padding(vertical = 4.dp))
                    // Merged so the usage, estimate and notes are read as one block.
                    Column(
                        modifier = Modifier.semantics(mergeDescendants = true) {},
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            formatter.usageLine(loaded.usage, !deviceLimit.blocksSending),
                            color = mutedColor(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // This line is hidden when nothing is selected or every selected size is
                        // unknown.
                        if (estimatedBytes > 0L) {
                            Text(
                                localize("About %1$@.", formatter.formatSize(estimatedBytes)),
                                color = mutedColor(),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (deviceLimit != DeviceBookLimit.none) {
                            Text(
                                formatter.limitMessage(deviceLimit),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(
                            formatter.waitLimitNote(waitLimit),
                            color = mutedColor(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

@Composable
private fun deviceRow(device: DeviceBookDevice, waitLimit: Int, formatter: ReaderMessageFormatter, allowed: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(
                role = Role.Checkbox,
                onClick = onToggle,
            )
            .semantics(mergeDescendants = true) {
                toggleableState = if (allowed) ToggleableState.On else ToggleableState.Off
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The row handles the tap, as in choice. Unlike choice, a device row is never disabled.
        Checkbox(
            checked = allowed,
            onCheckedChange = null,
        )
        Icon(
            imageVector = deviceIcon(device),
            contentDescription = null,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = device.name,
                color = if (allowed) MaterialTheme.colorScheme.onSurface else mutedColor(),
            )
            // An empty detail string adds no second line.
            val detail = formatter.formatDeviceDetail(device, waitLimit)
            if (detail.isNotEmpty()) {
                Text(
                    text = detail,
                    color = mutedColor(),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
