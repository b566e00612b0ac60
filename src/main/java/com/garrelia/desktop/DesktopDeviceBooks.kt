/*
 * Builds the desktop Compose UI for sending books between a user's signed-in devices and for
 * taking in books those devices send. The composables read controllers from LocalAppState and
 * render from their fields: the list of incoming books, a set of dialogs that each show while one
 * nullable field is set, the send dialog, the Sent to My Devices screen and the settings block. In
 * the send dialog, picks of devices, formats and extra parts live in MutableState holders that go
 * to SendButton. At click time launchSendToDevice reads those holders and launches sendBook or
 * sendFile on controller.scope. A dialog closes when its driving field is set back to null, and
 * most buttons have a matching CustomAccessibilityAction that calls the same manager method.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReaderMessageFormatter
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import com.garrelia.core.export.ImportedItem
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Tablet
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import com.garrelia.core.localization.Localizer.localize
import com.garrelia.core.media.mediaTypeOf
import com.garrelia.core.model.BookFile
import com.garrelia.core.readers.DeviceBookDevice
import com.garrelia.core.readers.DeviceBookDevices
import com.garrelia.core.support.LockedFeature
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import com.garrelia.core.readers.DeviceArrival
import com.garrelia.core.readers.DeviceBook
import kotlinx.coroutines.launch
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import com.garrelia.core.readers.DeviceScope
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import com.garrelia.core.readers.DeviceSendManager
import com.garrelia.core.readers.DeviceSendManager as DeviceBookManager
import com.garrelia.desktop.DeviceBooksLabels as R
import com.garrelia.core.readers.StorageCheck
import com.garrelia.core.readers.BookFormats
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material.icons.outlined.LaptopWindows
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.TabletMac
import java.time.Instant

/**
 * Lists books sent from other devices, each with a cover, a caption and Take Now / Decline
 * buttons, and draws nothing when manager.devices is empty. observeChanges() is called on each
 * composition before devices is read. A book whose id is in handledIds shows a small spinner in
 * place of its two buttons.
 */
@Composable
fun incomingDeviceBooksSection() {
    val appState = LocalAppState.current
    val manager = appState.markupCache.deviceSend
    val formatter = remember { ReaderMessageFormatter() }
    appState.markupCache.observeChanges()
    val devices = manager.devices
    if (devices.isEmpty()) return

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
    ) {
        Text(
            Localizer.localize("From Your Devices"),
            style = MaterialTheme.typography.titleMedium,
        )

        devices.forEach { book ->
            val handled = book.id in manager.handledIds
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().semantics {
                    // These screen-reader actions call the same receiveBook and dismissBook as the
                    // two buttons below, and they are set whether or not the book is handled.
                    incomingBookActions(appState, manager, book)
                },
            ) {
                // Keyed on book.id, so a cover is decoded once per book rather than on every
                // recomposition. Bytes Skia cannot decode become null through runCatching and fall
                // through to the book icon.
                val coverImage = remember(book.id) {
                    book.coverBytes?.let { bytes ->
                        runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
                    }
                }
                if (coverImage != null) {
                    Image(
                        bitmap = coverImage,
                        contentDescription = null,
                        modifier = Modifier.width(40.dp).height(58.dp),
                    )
                } else {
                    // The icon takes the same 40dp width as a cover, so titles start at the same x
                    // either way.
                    Icon(Icons.Outlined.MenuBook, contentDescription = null, modifier = Modifier.width(40.dp), tint = MaterialTheme.colorScheme.primary)
                }
                Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                    Text(book.title, fontWeight = FontWeight.SemiBold, maxLines = 3)
                    // listOfNotNull drops the expiry part when expiresAtInstant is null, so the
                    // caption then has just the sender and size, joined as "From X · size".
                    val captionParts = listOfNotNull(
                        Localizer.localize("From %1\$@", book.from.device),
                        formatter.formatSize(book.size),
                        book.expiresAtInstant?.let { Localizer.localize("on the server until %1\$@", formatter.formatTime(it)) },
                    )
                    Text(
                        captionParts.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = mutedColor(),
                    )
                    Row {
                        if (handled) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            // Both actions launch on controller.scope rather than a composition
                            // scope, so the request is not tied to this row staying on screen.
                            TextButton(onClick = { takeNow(appState, manager, book) }) {
                                R.takeNow(this)
                            }
                            TextButton(onClick = { decline(appState, manager, book) }) {
                                R.decline(this)
                            }
                        }
                    }
                }
            }
        }

        Text(
            formatter.formatOpenLimit(manager.maxBooks),
            style = MaterialTheme.typography.bodySmall,
            color = mutedColor(),
        )
        HorizontalDivider()
    }
}

/**
 * Hosts every device-book dialog for the window. Each block is checked on its own, so two fields
 * set together compose two dialogs, in the order written here. Closing a dialog means setting its
 * field back to null.
 */
@Composable
fun DeviceBookPresentations() {
    val library = LocalAppState.current
    val sync = library.markup
    val sendManager = sync.readers
    sync.progress // read only; the value is not used here

    // A selected library record opens the send dialog for that record, and dismissing it clears
    // only selectedBook.
    sync.selectedBook?.let { record ->
        SendToDeviceDialog(record, null) { sync.selectedBook = null }
    }

    // An imported file opens the same dialog with the item in place of a record.
    sync.pendingImport?.let { item ->
        SendToDeviceDialog(null, item) { sync.pendingImport = null }
    }

    // An arrival on the send manager: Add to Library hands it to sync.onArrival, while Later and
    // an outside tap only clear sendManager.arrival.
    sendManager.arrival?.let { arrival ->
        AlertDialog(
            onDismissRequest = { sendManager.arrival = null },
            title = { Text(arrival.title) },
            text = R.waitsInImportedFilesNote,
            confirmButton = {
                Button(
                    modifier = Modifier.semantics {
                        // setAccessibleLabel sets this fixed label and also makes the button a
                        // polite live region.
                        setAccessibleLabel("تأكيد إضافة الكتاب المستلم إلى العلاماتيات", this)
                    },
                    onClick = { sync.onArrival(arrival) },
                ) { R.addToLibrary(this) }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.semantics {
                        setAccessibleLabel("تجاهل الكتاب المستلم من الجهاز الآخر", this)
                    },
                    onClick = { sendManager.arrival = null },
                ) { R.later(this) }
            },
        )
    }

    // Asks which library to import into. confirmButton is empty because each library button in
    // renderActionColumn acts as its own confirm.
    sync.arrival?.let { arrival ->
        AlertDialog(
            onDismissRequest = { sync.arrival = null },
            title = R.addToWhichLibrary,
            text = { renderActionColumn(sync, arrival) },
            confirmButton = {},
            dismissButton = {
                TextButton(
                    modifier = Modifier.semantics {
                        setAccessibleLabel("تجاهل الكتاب المستلم من المتصفح", this)
                    },
                    onClick = { sync.arrival = null },
                ) { R.laterOption(this) }
            },
        )
    }

    // The triple destructures into the arrival, the library key it was meant for and the record
    // already there. Dismissing it clears both the triple and pendingImport.
    sync.arrivalTriple?.let { (arrival, libraryKey, candidate) ->
        AlertDialog(
            onDismissRequest = {
                sync.arrivalTriple = null
                sync.pendingImport = null
            },
            title = { renderAlreadyInLibraryMessage(arrival) },
            text = R.importedFilesNote,
            // Opens the book already there, or adds the arrival as another copy.
            confirmButton = { renderBookButtonRow(sync, library, candidate, arrival, libraryKey) },
            dismissButton = {
                TextButton(
                    modifier = Modifier.semantics {
                        setAccessibleLabel("إلغاء قرار الكتاب المستلم", this)
                    },
                    onClick = {
                        sync.arrivalTriple = null
                        sync.pendingImport = null
                    },
                ) { R.laterAction(this) }
            },
        )
    }

    // Shows the send manager's status message; the OK button from renderResetButton clears it.
    sendManager.statusMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { sendManager.statusMessage = null },
            title = R.sendToOtherDeviceNote,
            text = { Text(message) },
            confirmButton = { renderResetButton(sendManager) },
        )
    }

    sync.statusText?.let { message ->
        // Invisible 1dp box that carries the status text for screen readers.
        Box(
            Modifier
                .size(1.dp)
                .semantics {
                    setAccessibleLabel(message, this)
                },
        )
        // Keyed on the text, so a new message cancels the old timer. Example: "A" is set, then "B"
        // one second later; "A" is never cleared by its own timer, and "B" clears 4_000 ms after
        // it was set, which also removes the box.
        LaunchedEffect(message) {
            delay(4_000)
            sync.statusText = null
        }
    }
}

/**
 * Trims the label and returns the modifier untouched when nothing is left, so no empty description
 * is ever set. " EPUB " becomes "EPUB"; "   " adds nothing.
 */
private fun applyContentDescription(label: String, modifier: Modifier): Modifier {
    val clean = label.trim()
    return if (clean.isEmpty()) modifier else modifier.semantics { contentDescription = clean }
}

/**
 * Radio-style row. Both the row and the RadioButton report only true, since choosing a radio
 * option never turns it off; clearing the other options is left to onChange. compact adds side
 * padding and larger vertical padding and uses bodyLarge text.
 */
@Composable
private fun Choice(
    label: String,
    description: String,
    selected: Boolean,
    enabled: Boolean,
    compact: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = { onChange(true) },
            )
            .then(applyContentDescription(description, Modifier))
            .padding(
                horizontal = if (compact) 4.dp else 0.dp,
                vertical = if (compact) 6.dp else 4.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = { onChange(true) },
            enabled = enabled,
            modifier = Modifier.then(applyContentDescription(description, Modifier)),
        )
        Text(
            label,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = if (compact) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Returns a new set with the item flipped and leaves the input unchanged: {a, b} with b gives {a},
 * and with c gives {a, b, c}. A list input with duplicates collapses to a set.
 */
internal fun <T> toggled(values: Collection<T>, item: T): Set<T> {
    return if (values.contains(item)) {
        (values.subtract(setOf(item))).toSet()
    } else {
        (values.plus(item)).toSet()
    }
}

/**
 * A menu entry: its label, its icon, whether it is destructive, and the action to run when chosen.
 * Because this same-package class is named ContextMenuItem, the foundation type of that name is
 * written fully qualified below.
 */
data class ContextMenuItem(
    val title: String,
    val icon: ImageVector,
    val isDestructive: Boolean,
    val action: () -> Unit,
)

/**
 * A record with no file gets no menu entry, so callers must skip a null result.
 */
fun sendToDeviceMenuItem(controller: LibraryController, rec: BookRecord): androidx.compose.foundation.ContextMenuItem? {
    if (rec.files.isEmpty()) {
        return null
    }
    /**
     * Choosing the entry calls onBookSelected with this record; records with at least one file
     * reach this line.
     */
    return androidx.compose.foundation.ContextMenuItem(
        localize("Send to My Devices"),
        { controller.markup.onBookSelected(rec) },
    )
}

/**
 * Looks the platform name up in platformIcons, where keys must match exactly. An unlisted platform
 * whose model contains "tablet" in any case gets the tablet icon, e.g. model "Note TABLET 8".
 * Anything else, including a null model, treated as "", gets the generic devices icon.
 */
private fun deviceIcon(device: DeviceBookDevice): ImageVector {
    val brandIcon = platformIcons[device.platform()]
    if (brandIcon != null) return brandIcon
    return (if (device.model.orEmpty().contains("tablet", ignoreCase = true)) Icons.Outlined.Tablet else null) ?: Icons.Outlined.Devices
}

/**
 * Checkbox row. The whole row is the click target and passes !checked. The Checkbox gets
 * onCheckedChange = null, so it only draws the state, and mergeDescendants lets screen readers
 * read title, detail and state as one node. A disabled title is muted, and the detail uses the
 * error colour when overLimit is true.
 */
@Composable
private fun choice(
    title: String,
    detail: String?,
    checked: Boolean,
    enabled: Boolean = true,
    overLimit: Boolean = false,
    onChange: (Boolean) -> Unit,
) {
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

/**
 * Sends a record or an imported item; DeviceBookPresentations passes exactly one of them. The
 * devices are fetched once, and limits, the size estimate, the storage check and Send's enabled
 * state are derived again on each recomposition from local state. The state holders themselves go
 * to SendButton, so a send reads the picks current at click time.
 */
@Composable
fun SendToDeviceDialog(
    record: BookRecord?,
    item: ImportedItem?,
    onDismiss: () -> Unit,
) {
    val controller = LocalAppState.current
    val manager = controller.markup.readers
    val formatter = remember { ReaderMessageFormatter() }
    // Stays null until fetchDevices returns. While null, the loading branch shows and the limits
    // fall back to the manager's values.
    var devices by remember { mutableStateOf<DeviceBookDevices?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts with All selected. The holder objects, not only their values, are passed on to
    // SendButton.
    val allDevicesState = remember { mutableStateOf(true) }
    var allDevices by allDevicesState
    val selectedDevicesState = remember { mutableStateOf(emptySet<String>()) }
    var selectedDevices by selectedDevicesState
    val selectedFilesState = remember { mutableStateOf(emptySet<String>()) }
    var selectedFiles by selectedFilesState
    val includeOtherState = remember { mutableStateOf(false) }
    var includeOther by includeOtherState
    // The largest book the devices may be sent, and how long it waits for them.
    val limitBytes = devices?.room?.mostBytes ?: manager.maxBytes
    val waitLimit = devices?.room?.hours ?: manager.maxBooks
    // Recomputed only when record changes. It is empty for an imported item, which leaves no
    // format rows.
    val sendable: List<BookFile> = remember(record) {
        record?.let { BookFormats.getOrderedBookFiles(it) } ?: emptyList()
    }
    // The other parts that can go along: the book's highlights files and its notes.
    val markupFiles = record?.files?.filter { it.isCalibreHighlights }.orEmpty()
    // Counts the notes controller.notes returns for this record; it is 0 for an imported item.
    val markupOther = record?.let { controller.notes(it).size } ?: 0
    val otherDevices = devices?.devices.orEmpty()
    // An item's own size is used when it has one. Otherwise this sums the checked formats, with
    // unknown sizes counted as 0: checked EPUB 2_000_000 and PDF 5_000_000 give 7_000_000. An item
    // without a size falls through to the sum, which is 0 because sendable is empty for items.
    val estimatedBytes = item?.sizeBytes ?: sendable
        .filter { selectedFiles.contains(it.formatName) }
        .sumOf { it.sizeBytes ?: 0L }
    // Until the devices have answered there is no room to check.
    val deviceLimit = devices?.room?.takeIf { estimatedBytes > 0L }?.checkAddBytes(estimatedBytes) ?: StorageCheck.Fits
    // Only a single target shows its own name; several fall back to the generic label.
    val targetNames = (if (allDevices) otherDevices else otherDevices.filter { it.id in selectedDevices }).map { it.name }
    val targetsLabel = targetNames.singleOrNull() ?: localize("your other devices")

    // Keyed on Unit, so the fetch runs once while the dialog stays composed, and runCatching turns
    // a thrown exception into error. Example: ordered [EPUB 30 MB, PDF 4 MB] with mostBytes 10 MB
    // preselects only PDF. A format with no size counts as 0 and fits. If none fit, nothing is
    // preselected and Send stays disabled.
    LaunchedEffect(Unit) {
        runCatching { manager.fetchDevices() }
            .onSuccess { loaded ->
                devices = loaded
                // The first format that fits is chosen to start with.
                sendable.firstOrNull { (it.sizeBytes ?: 0L) <= loaded.room.mostBytes }?.let { selectedFiles = setOf(it.formatName) }
            }
            .onFailure { error = it.message }
    }

    // Send is enabled only when the devices are loaded and allowed, at least one other device
    // exists, there is something to send (the item or a checked format), there is a target (All or
    // a device), and the storage check is Fits. The highlights-file count and the notes count fill
    // SendButton's selectedDevices and selectedFiles parameters.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SendButton(
                devices?.allowed == true && otherDevices.isNotEmpty() &&
                    (item != null || selectedFiles.isNotEmpty()) && (allDevices || selectedDevices.isNotEmpty()) &&
                    deviceLimit == StorageCheck.Fits,
                otherDevices, targetsLabel, sendable, markupFiles.size, markupOther, onDismiss, controller,
                record, manager, item, allDevicesState, selectedDevicesState, selectedFilesState, includeOtherState,
            )
        },
        dismissButton = {
            CancelButton(onDismiss)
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
                // A local copy of the delegated state, so the branches below can smart-cast it.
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
                    // error is a delegated var, so the compiler cannot smart-cast it and needs !!.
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
                } else if (!loaded.allowed) {
                    // Unlock closes this dialog first, then asks the controller to show the locked
                    // feature.
                    Text(LockedFeature.deviceBooks.message())
                    TextButton(
                        onClick = {
                            onDismiss()
                            controller.showLockedFeature(LockedFeature.deviceBooks)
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
                    // Choosing All leaves selectedDevices as it was; the device rows only show as
                    // unchecked. Picking a device again brings back the earlier picks with that
                    // one toggled.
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
                    // Tapping a device turns All off and toggles its id. Example: All on with an
                    // earlier set {} and a tap on a gives {a}. Turning the last device off leaves
                    // an empty set with All off, which keeps Send disabled until a device or All
                    // is chosen.
                    for (device in loaded.devices) {
                        DeviceRow(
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
                        // Only a known size is checked against the limit. A format with no size
                        // gets no detail line and stays enabled. Example: with a 10 MB limit, a 12
                        // MB PDF shows both sizes in the error colour and cannot be checked.
                        for (file in sendable) {
                            val size = file.sizeBytes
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
                            // Positional arguments: title, detail, checked, enabled only when
                            // within the limit, and the over-limit flag for the detail colour.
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
                        // Shown only when there are highlights files or notes. Its value is read
                        // through readOtherFlag when the send starts.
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
                    // The empty semantics block with mergeDescendants makes the room, estimate,
                    // limit warning and wait lines one screen-reader node.
                    Column(
                        modifier = Modifier.semantics(mergeDescendants = true) {},
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The second argument is true unless the storage check reports the add as
                        // blocked.
                        Text(
                            formatter.formatRoom(loaded.room, !deviceLimit.isBlocked),
                            color = mutedColor(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (estimatedBytes > 0L) {
                            Text(
                                localize("About %1$@.", formatter.formatSize(estimatedBytes)),
                                color = mutedColor(),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Any result other than Fits shows here in the error colour, and the same
                        // result also disables Send.
                        if (deviceLimit != StorageCheck.Fits) {
                            Text(
                                formatter.formatRoomLimit(deviceLimit),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(
                            formatter.formatWaitLimit(waitLimit),
                            color = mutedColor(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/** Run an action, then open the support screen. */
private fun NavigationState.thenOpenSupport(action: () -> Unit) {
    action()
    openScreen(AppAction.Support)
}

private fun selectAllDevices(allDevices: MutableState<Boolean>) {
    allDevices.value = true
}

/**
 * DeviceRow uses this to report its checked state on a checkbox-role row.
 */
private fun SemanticsPropertyReceiver.markSelected(isSelected: Boolean) {
    selected = isSelected
}

/** Toggles one device in the filter; an empty selection falls back to all devices. */
private fun toggleDevice(
    device: DeviceBookDevice,
    allDevices: MutableState<Boolean>,
    selectedDevices: MutableState<Set<String>>,
) {
    // All is turned off first and back on only if the set ends up empty. Example: {a} toggling a
    // gives {} with All on, and {a} toggling b gives {a, b} with All off.
    allDevices.value = false
    selectedDevices.value =
        if (selectedDevices.value.contains(device.id)) selectedDevices.value - device.id
        else selectedDevices.value + device.id
    if (selectedDevices.value.isEmpty()) {
        allDevices.value = true
    }
}

/**
 * Adds or removes by formatName; adding a name already present or removing an absent one leaves
 * the set as it was.
 */
private fun setFileSelected(file: BookFile, selectedFiles: MutableState<Set<String>>, isSelected: Boolean) {
    selectedFiles.value = if (isSelected) selectedFiles.value + file.formatName else selectedFiles.value - file.formatName
}

private fun updateOption(option: MutableState<Boolean>, enabled: Boolean) {
    option.value = enabled
}

/** Semantics block that adds no properties. */
private val noSemantics: SemanticsPropertyReceiver.() -> Unit = {}

/**
 * DeviceBookManager is an import alias of DeviceSendManager. The percentage is fraction × 100
 * truncated by toInt, so 0.257 reads "25 percent". It is passed through a spread array to the
 * vararg.
 */
private fun SemanticsPropertyReceiver.describeTransfer(transfer: DeviceBookManager.SendProgress) {
    contentDescription = transfer.title + ", " +
        Localizer.localize("%1$@ percent", *arrayOf((transfer.fraction * 100).toInt()))
}

/**
 * Converts the fraction to the Float the progress indicators take.
 */
private fun transferProgress(transfer: DeviceBookManager.SendProgress): Float = transfer.fraction.toFloat()

/**
 * Each action returns true to report the action as handled. Try Again runs resendNotSent in a
 * coroutine on controller.scope, while Delete calls removeNotSent at once.
 */
private fun SemanticsPropertyReceiver.failedSendActions(
    controller: LibraryController,
    manager: DeviceBookManager,
    failed: DeviceBookManager.NotSent,
) {
    customActions = listOf(
        CustomAccessibilityAction(Localizer.localize("Try Again")) {
            controller.scope.launch { manager.resendNotSent(failed) }
            true
        },
        CustomAccessibilityAction(Localizer.localize("Delete")) {
            manager.removeNotSent(failed)
            true
        },
    )
}

private fun retryFailedSend(
    controller: LibraryController,
    manager: DeviceBookManager,
    failed: DeviceBookManager.NotSent,
) {
    controller.scope.launch { manager.resendNotSent(failed) }
}

private fun deleteFailedSend(manager: DeviceBookManager, failed: DeviceBookManager.NotSent) {
    manager.removeNotSent(failed)
}

/** Offers "Cancel Sending" to accessibility services while the book is being sent. */
private fun SemanticsPropertyReceiver.sendingActions(
    isSending: Boolean,
    controller: LibraryController,
    manager: DeviceBookManager,
    book: DeviceBook,
) {
    // When not sending, customActions is left untouched, so this block then adds nothing.
    if (isSending) {
        customActions = listOf(
            CustomAccessibilityAction(Localizer.localize("Cancel Sending")) {
                controller.scope.launch { manager.acknowledgeBook(book) }
                true
            },
        )
    }
}

private fun cancelSending(controller: LibraryController, manager: DeviceBookManager, book: DeviceBook) {
    controller.scope.launch { manager.acknowledgeBook(book) }
}

/**
 * The same two operations as the takeNow and decline buttons, offered to screen readers.
 */
private fun SemanticsPropertyReceiver.incomingBookActions(
    controller: LibraryController,
    manager: DeviceBookManager,
    book: DeviceBook,
) {
    customActions = listOf(
        CustomAccessibilityAction(Localizer.localize("Take Now")) {
            controller.scope.launch { manager.receiveBook(book) }
            true
        },
        CustomAccessibilityAction(Localizer.localize("Decline")) {
            controller.scope.launch { manager.dismissBook(book) }
            true
        },
    )
}

private fun takeNow(controller: LibraryController, manager: DeviceBookManager, book: DeviceBook) {
    controller.scope.launch { manager.receiveBook(book) }
}

private fun decline(controller: LibraryController, manager: DeviceBookManager, book: DeviceBook) {
    controller.scope.launch { manager.dismissBook(book) }
}

private fun openDeviceSettings(navigation: NavigationState) {
    navigation.navigate(AppAction.Settings)
}

/**
 * setAvailable is the same call the switch in DeviceBookChoices makes.
 */
private fun updateTakeAtOnce(manager: DeviceBookManager, enabled: Boolean) {
    manager.setAvailable(enabled)
}

private fun SemanticsPropertyReceiver.describeTakeAtOnce() {
    contentDescription = Localizer.localize("Take Books from My Devices at Once")
}

/**
 * DeviceBookPresentationState is a typealias of DeviceSyncController, so these helpers take the
 * sync controller.
 */
private fun clearRecord(state: DeviceBookPresentationState) {
    state.showRecord(null)
}

private fun clearItem(state: DeviceBookPresentationState) {
    state.showItem(null)
}

private fun clearPendingArrival(manager: DeviceBookManager) {
    manager.arrival = null
}

private fun dismissArrival(state: DeviceBookPresentationState) {
    state.showArrival(null)
}

/**
 * Open hands the arrival to openArrival and does not clear any field itself.
 */
@Composable
private fun OpenArrivalButton(state: DeviceBookPresentationState, arrival: DeviceArrival) {
    TextButton(onClick = { state.openArrival(arrival) }) {
        Text(Localizer.localize("Open"))
    }
}

/**
 * Not Now clears the arrival directly on the send manager.
 */
@Composable
private fun DismissPendingArrivalButton(manager: DeviceBookManager) {
    TextButton(onClick = { manager.arrival = null }) {
        Text(Localizer.localize("Not Now"))
    }
}

/**
 * Puts the title in curly quotes, followed by the device it came from.
 */
@Composable
private fun ArrivalMessage(arrival: DeviceArrival) {
    Text(
        Localizer.localize(
            "\u201c%1$@\u201d came from your %2$@",
            *arrayOf(arrival.title, arrival.from),
        )
    )
}

@Composable
private fun CloseArrivalButton(state: DeviceBookPresentationState) {
    TextButton(onClick = { state.showArrival(null) }) {
        Text(Localizer.localize("OK"))
    }
}

/**
 * The colour of the warning line under a device in DeviceRow.
 */
private val WarningColor = Color(0xFFE67E00)

/**
 * One device in the send dialog. hours drives both the staleness check and its message, and
 * selected drives the checkmark and the selected semantics.
 */
@Composable
private fun DeviceRow(
    device: DeviceBookDevice,
    hours: Int,
    words: ReaderMessageFormatter,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Warning shown under the device details, if any.
    val warning = when {
        // takesBooks is checked first, so a device that cannot take books and is also stale shows
        // only the update message.
        !device.takesBooks -> Localizer.localize("Update Calibre Reader there to send it books.")
        // A device older than the wait limit gets formatOpenLimit's text for the same number of
        // hours.
        device.isOlderThanHours(hours) -> words.formatOpenLimit(hours)
        else -> null
    }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                // Non-eligible rows are dimmed and not interactive.
                .alpha(if (device.takesBooks) 1f else 0.5f)
                .clickable(
                    enabled = device.takesBooks,
                    role = Role.Checkbox,
                    onClick = onClick,
                ).semantics(mergeDescendants = true) { markSelected(selected) }
                .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            imageVector = deviceIcon(device),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Column(modifier = Modifier.weight(1f)) {
            // An empty device name falls back to the platform name.
            Text(
                text = device.name.ifEmpty { device.platform() },
                fontWeight = FontWeight.SemiBold,
            )
            // A null system is dropped, and a system equal to the platform appears once: "Windows"
            // and "Windows" give "Windows".
            val line =
                listOfNotNull(device.platform(), device.system)
                    .distinct()
                    .joinToString(" · ")
            Text(
                text = line,
                style = MaterialTheme.typography.bodySmall,
                color = mutedColor(),
            )
            device.lastSeenTime?.let { seen ->
                Text(
                    text = words.formatLastSeen(seen),
                    style = MaterialTheme.typography.bodySmall,
                    color = mutedColor(),
                )
            }
            warning?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = WarningColor,
                )
            }
        }
        if (selected) {
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Lists what this account has in flight: sends in progress, sends that failed, and books waiting
 * on the server with each target's status. The screen ends with the time of the last finished
 * refresh.
 */
@Composable
fun SentToDevicesScreen() {
    val state = LocalAppState.current
    val handler = state.markup.readers
    val time_format = remember { ReaderMessageFormatter() }
    var lastChecked by remember { mutableStateOf<Instant?>(null) }
    // ensureLoaded runs on every composition, not once.
    state.markup.ensureLoaded()
    // Runs once per screen entry. lastChecked is set only after refreshDevices returns, so the
    // footer shows the time of the finished refresh.
    LaunchedEffect(Unit) {
        handler.refreshDevices()
        lastChecked = Instant.now()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            localize("Sent to My Devices"),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall
        )
        // Books being sent right now, with their progress.
        if (handler.progress.isNotEmpty()) {
            Text(localize("Sending"), style = MaterialTheme.typography.titleMedium)
            // Progress values are sorted by title, so the list order follows titles rather than
            // map order.
            val sending = handler.progress.values.sortedBy { it.title }
            for (send in sending) {
                // The merged node's description is the title alone.
                Column(
                    modifier = Modifier.semantics(mergeDescendants = true) {
                        contentDescription = send.title
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(send.title)
                    LinearProgressIndicator(
                        progress = { send.fraction.toFloat() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 520.dp)
                    )
                }
            }
        }
        // Sends that failed — retry, or remove from the list.
        if (handler.notSent.isNotEmpty()) {
            Text(localize("Not Sent"), style = MaterialTheme.typography.titleMedium)
            // The visible buttons and the custom actions do the same work: Retry launches
            // resendNotSent on state.scope, and Remove calls removeNotSent at once.
            for (send in handler.notSent) {
                Column(
                    modifier = Modifier.semantics {
                        customActions = listOf(
                            CustomAccessibilityAction(localize("Retry")) {
                                state.scope.launch { handler.resendNotSent(send) }
                                true
                            },
                            CustomAccessibilityAction(localize("Remove")) {
                                handler.removeNotSent(send)
                                true
                            }
                        )
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(send.title, fontWeight = FontWeight.SemiBold)
                    Text(send.reason, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        TextButton({ state.scope.launch { handler.resendNotSent(send) } }) { Text(localize("Retry")) }
                        TextButton({ handler.removeNotSent(send) }) { Text(localize("Remove")) }
                    }
                }
            }
        }
        Text(localize("On the Server"), style = MaterialTheme.typography.titleMedium)
        // The server room line shows only when handler.room is non-null.
        val on = handler.room
        if (on != null) Text(time_format.formatRoom(on))
        if (handler.otherDevices.isEmpty()) {
            Text(
                localize("Nothing sent to your devices is on the server now."),
                color = secondaryTextColor()
            )
        }
        for (book in handler.otherDevices) {
            // A book still waiting or uploading counts as in limbo. Only such books get a Cancel
            // button and a matching Cancel action, both calling acknowledgeBook.
            val in_limbo = book.state == DeviceBook.BookState.waiting ||
                book.state == DeviceBook.BookState.uploading
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) {
                    if (in_limbo) {
                        customActions = listOf(
                            CustomAccessibilityAction(localize("Cancel")) {
                                state.scope.launch { handler.acknowledgeBook(book) }
                                true
                            }
                        )
                    }
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(book.title, fontWeight = FontWeight.SemiBold)
                Text(
                    localize("From %1\$@ \u00b7 %2\$@", book.from.device, time_format.formatTime(book.sentAtInstant)),
                    color = secondaryTextColor(),
                    style = MaterialTheme.typography.bodySmall
                )
                // One line per target gives the device name and describeStatus's text. Targets in
                // the taken state use taken_red.
                for (target in book.targets) {
                    val line = "${target.device}: ${time_format.describeStatus(target, book)}"
                    Text(
                        line,
                        color = if (target.state == DeviceBook.Target.TargetState.taken) taken_red
                        else secondaryTextColor(),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (in_limbo) {
                    TextButton({ state.scope.launch { handler.acknowledgeBook(book) } }) { Text(localize("Cancel")) }
                }
            }
            HorizontalDivider()
        }
        // Until the first refresh finishes, lastChecked is null when it is passed to formatTime.
        Text(
            time_format.formatTime(lastChecked),
            color = secondaryTextColor(),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
/**
 * The colour of target lines whose state is taken.
 */
private val taken_red = Color(0xFF2E7D32)

@Composable
fun SentToDevicesLink() {
  // ensureLoaded is called before the loaded check, so the link appears on a later composition
  // once markupCache has loaded.
  val library = LocalAppState.current
  val navigation = LocalActions.current
  library.markupCache.ensureLoaded()
  if (!library.markupCache.isLoaded) return
  TextButton({ navigation.push(DesktopScreen.SentToDevices) }) { R.sentToMyDevices(this) }
}

/** Settings for books sent from the user's other devices: a switch that
 *  takes them in at once, a link, and a note on how long they wait. */
@Composable
fun DeviceBookChoices() {
  // ensureLoaded is asked for first; nothing below the check is drawn until markupCache reports
  // loaded.
  val library = LocalAppState.current
  val navigation = LocalActions.current
  library.markupCache.ensureLoaded()
  val sync = library.markupCache.value
  if (!library.markupCache.isLoaded) return
  Text(Localizer.localize("Send to My Other Device"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
  Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(Localizer.localize("Take Books from My Devices at Once"), Modifier.weight(1f))
    // The checked state comes from isAvailable, and toggling calls setAvailable.
    Switch(
      checked = sync.isAvailable,
      onCheckedChange = { sync.setAvailable(it) },
      modifier = Modifier.semantics { describeTakeAtOnce() },
    )
  }
  TextButton({ navigation.push(DesktopScreen.SentToDevices) }) { R.sentToMyDevicesNote(this) }
  // maxBooks fills the hours figure in this note.
  Text(
    Localizer.localize("A book sent from another of your devices comes into Imported Files while Calibre Reader is open here; off, it waits there for Take Now (%1\$@ hours at most).", sync.maxBooks),
    color = mutedColor(),
    style = MaterialTheme.typography.bodySmall,
  )
}

/**
 * Builds the send from the holders' values at call time, closes the dialog through onStart, then
 * launches the send.
 */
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
    // For All, DeviceScope.All is used. Otherwise the ids come in the order of the listed devices
    // and must still be listed: devices [a, b, c] with selection {c, x} gives Devices([c]).
    val scope = if (readFlag(sendToAll)) {
        DeviceScope.All
    } else {
        val known = devices.map { it.id }
        val ids = known.filter { it in readNameSet(deviceIds) }
        DeviceScope.Devices(ids)
    }
    // Formats keep sendable order: files [EPUB, PDF, CBZ] with {CBZ, EPUB} checked give [EPUB,
    // CBZ].
    val tags = files.map { it.formatName }.filter { it in readTagSet(formats) }
    // true only when there are highlights files or notes (their counts arrive as selectedDevices
    // and selectedFiles) and the extra-parts option is checked.
    val immediate = (selectedDevices > 0 || selectedFiles > 0) && readOtherFlag(flag)
    // onStart runs before the launch, so the dialog closes at once and the send continues on
    // controller.scope.
    onStart()
    controller.scope.launch {
        // A record wins over an item, and with neither nothing is sent. sendFile receives no
        // format tags and no immediate flag.
        if (record != null) {
            deviceSend.sendBook(record, tags, immediate, scope, text)
        } else if (importedItem != null) {
            deviceSend.sendFile(importedItem.file, importedItem.displayName, scope, text)
        }
    }
}

/**
 * The dialog's Send button, enabled by the dialog's own checks.
 */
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
            // The explanatory description is set only on a disabled button; an enabled one keeps
            // its visible text.
            if (!enabled) {
                contentDescription =
                    Localizer.localize("Send") + ". " + Localizer.localize("Choose a device and a format that fits first.")
            }
        }
    // The state holders are not remember keys. They are the same objects across recompositions and
    // are read only when clicked, so the click uses the current picks.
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

// One button per library the arriving book can be imported into.
@Composable
private fun renderActionColumn(sync: DeviceSyncController, arrival: DeviceArrival) {
    Column {
        // libraryKey is the key passed to importArrival; libraryName is only the label shown.
        for ((libraryKey, libraryName) in sync.libraryChoices) {
            // Remembered per library key, so each button keeps its own click lambda across
            // recompositions.
            val importInto = remember(sync, arrival, libraryKey) { { startArrivalAction(sync, arrival, libraryKey) } }
            TextButton(onClick = importInto) {
                Text(libraryName)
            }
        }
    }
}

/**
 * Clears the arrival before importing, so the library-choice dialog is gone when importArrival is
 * called.
 */
private fun startArrivalAction(sync: DeviceSyncController, arrival: DeviceArrival, libraryKey: String) {
    sync.arrival = null
    sync.importArrival(arrival, libraryKey)
}

private fun clearPendingTriple(sync: DeviceSyncController) {
    sync.arrivalTriple = null
}

@Composable
private fun renderBookButtonRow(
    sync: DeviceSyncController,
    library: LibraryController,
    record: BookRecord,
    arrival: DeviceArrival,
    libraryKey: String,
) {
    Row {
        // Open it clears the triple and makes the existing record the current book.
        val openIt = remember(sync, library, record) {
            {
                sync.arrivalTriple = null
                library.setCurrentBook(record)
            }
        }
        TextButton(onClick = openIt) {
            Text(Localizer.localize("Open it"))
        }
        // Adding a copy imports into the same library key the arrival was meant for.
        val addCopy = remember(sync, arrival, libraryKey) { { replaceArrivalAction(sync, arrival, libraryKey) } }
        TextButton(onClick = addCopy) {
            Text(Localizer.localize("Add as another copy"))
        }
    }
}

/**
 * Passes true as importArrival's third argument, which the button labels as adding another copy.
 */
private fun replaceArrivalAction(sync: DeviceSyncController, arrival: DeviceArrival, libraryKey: String) {
    sync.arrivalTriple = null
    sync.importArrival(arrival, libraryKey, true)
}

@Composable
private fun renderClearButton(sync: DeviceSyncController) {
    // Later clears only the triple.
    val later = remember(sync) { { clearScreenState(sync) } }
    TextButton(onClick = later) {
        Text(Localizer.localize("Later"))
    }
}

private fun clearScreenState(sync: DeviceSyncController) {
    sync.arrivalTriple = null
}

@Composable
private fun renderAlreadyInLibraryMessage(arrival: DeviceArrival) {
    // The title goes into a vararg array and is shown in curly quotes.
    val os = arrayOf<Any?>(arrival.title)
    Text(Localizer.localize("“%1\$@” is in this library already", *os))
}

/**
 * Clearing the status message closes the dialog it drives.
 */
private fun resetFilterText(sendManager: DeviceSendManager) {
    sendManager.statusMessage = null
}

@Composable
private fun renderResetButton(sendManager: DeviceSendManager) {
    // Serves as the OK button of the status-message dialog.
    val dismiss = remember(sendManager) { { clearSearchText(sendManager) } }
    TextButton(onClick = dismiss) {
        Text(Localizer.localize("OK"))
    }
}

/**
 * Clears statusMessage, as resetFilterText does.
 */
private fun clearSearchText(sendManager: DeviceSendManager) {
    sendManager.statusMessage = null
}

@Composable
private fun renderFilterLabel(s: String) {
    Text(s)
}

/**
 * A polite live region lets screen readers announce a changed label without cutting off what they
 * are reading.
 */
private fun setAccessibleLabel(s: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = s
    receiver.liveRegion = LiveRegionMode.Polite
}

/**
 * width and height fill launchSendToDevice's highlight-file and note counts, and sendingState
 * fills its send-to-all flag. book is never null, so the record branch of the send runs.
 */
private class SendToDeviceAction(
    private val devices: List<DeviceBookDevice>,
    private val query: String,
    private val bookFiles: List<BookFile>,
    private val width: Int,
    private val height: Int,
    private val onDismiss: () -> Unit,
    private val controller: LibraryController,
    private val sendingState: MutableState<Boolean>,
    private val deviceSelection: MutableState<Set<String>>,
    private val fileSelection: MutableState<Set<String>>,
    private val busyState: MutableState<Boolean>,
    private val book: BookRecord,
    private val manager: DeviceSendManager,
    private val importedItem: ImportedItem?,
) {
    fun send() {
        
    // Every constructor value goes to launchSendToDevice unchanged and in declaration order. The
    // MutableState holders are shared references, so any writes the panel makes to them are seen
    // by this action's creator; importedItem may be null.
    launchSendToDevice(devices, query, bookFiles, width, height, onDismiss, controller, sendingState, deviceSelection, fileSelection, busyState, book, manager, importedItem)

}

}

/** Icons of the platforms [DeviceBookDevice.platform] names. */
private val platformIcons: Map<String, ImageVector> = mapOf(
    "iPad" to Icons.Outlined.TabletMac,
    "iPhone" to Icons.Outlined.PhoneIphone,
    "Mac" to Icons.Outlined.LaptopMac,
    "Android" to Icons.Outlined.PhoneAndroid,
    "Windows" to Icons.Outlined.LaptopWindows,
    "Linux" to Icons.Outlined.Computer,
)

/** The colour of secondary lines: details, notes and captions. */
@Composable
private fun mutedColor(): Color = MaterialTheme.colorScheme.onSurfaceVariant

/**
 * Secondary text on the sent screen uses the same colour as mutedColor.
 */
@Composable
private fun secondaryTextColor(): Color = mutedColor()

/** The other way a record that cannot go to the devices is sent. */
private fun otherSenderName(record: BookRecord): String = localize("Share Whole Book")

/** The choice that sends the book's highlights files and notes along with it. */
private fun otherPartsLabel(files: Int, notes: Int): String = when {
    // Only the notes count is shown: 2 highlights files and 3 notes give "With Its Highlights and
    // 3 Notes". The caller shows this row only when one of the counts is above zero.
    files > 0 && notes > 0 -> localize("With Its Highlights and %1$@ Notes", notes)
    files > 0 -> localize("With Its Highlights")
    else -> localize("With Its %1$@ Notes", notes)
}

/** Tells where the other devices sign in. */
@Composable
private fun SignInOnOtherDevices(modifier: Modifier = Modifier) {
    // A note shown under the no-devices message that tells how another device gets listed here.
    Text(
        localize("Sign in there with the e-mail address of this account: the device is then listed here."),
        modifier = modifier,
        color = mutedColor(),
        style = MaterialTheme.typography.bodySmall,
    )
}

/** The arrival dialogs and the send dialog work on the device sync controller. */
private typealias DeviceBookPresentationState = DeviceSyncController

/**
 * Reads the holder's current value, so a send sees the latest All choice.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Reads the extra-parts option at send time.
 */
private fun readOtherFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Reads the chosen device ids at send time.
 */
private fun readNameSet(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Reads the checked format names at send time.
 */
private fun readTagSet(state: MutableState<Set<String>>): Set<String> = state.value
