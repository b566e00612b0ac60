/*
 * Draws one 44 dp row that switches between a live-recording view and a playback view, reading
 * everything it shows from a RecordingController. Remembered local state tracks which dropdown is
 * open and which recording is being renamed. Together with the controller's statusMessage, that
 * state decides what MenuOpenOverBooks receives. Buttons, menu items, the slider and the dialogs
 * act only by calling controller methods such as startRecording, playRecording, seekTo,
 * changeVolume and renameRecording, and each composition reads position, duration, isPlaying and
 * the rest back from the controller. Two dialogs sit after the row: one edits a recording's name
 * and the other shows a recording error until it is cleared.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FiberManualRecord
import androidx.compose.material.icons.outlined.Forward10
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Replay10
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.markup.RecordingStore
import androidx.compose.material3.Slider
import androidx.compose.material3.Text

// Bar under the book: records what is said while marking up and plays
// the recordings back, with seeking, speed choice, renaming and deleting.

@Composable
internal fun MarkupAudioBar(audio: RecordingController) {
    // A non-null selectedMark does two jobs: it names the recording to rename and it keeps the
    // rename dialog open. Clearing it to null is how every path out of the dialog closes it.
    var selectedMark by remember { mutableStateOf<RecordingStore.Recording?>(null) }
    // Holds the text being edited in the rename dialog; it is seeded from the recording's current
    // name when Rename is chosen, so the field never opens empty for a named recording.
    var titleDraft by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    var speedMenuOpen by remember { mutableStateOf(false) }
    // Receives true whenever either dropdown, the rename dialog or the error dialog is showing,
    // and false only when none of the four is.
    MenuOpenOverBooks(menuOpen || speedMenuOpen || selectedMark != null || audio.statusMessage != null)
    // One accent colour is shared by the recording dot, the Record button and the Stop button, so
    // changing it here restyles all three together.
    val accent = Color(0xFFFF3B30)
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    val icons = Icons.Outlined
    Row(
        Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val small = MaterialTheme.typography.bodySmall
        // While a recording is active the row shows only the live dot, the elapsed position, a
        // hint and Stop; the list, seek buttons, slider and speed menu are not composed until
        // recording stops.
        if (audio.hasActiveRecording) {
            Icon(Icons.Filled.FiberManualRecord, null, tint = accent)
            Text(
                PlayerState.formatTime(audio.position),
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                localized("Recording: what you mark now plays with it."),
                color = dim, maxLines = 1, style = small
            )
            val stop: () -> Unit = { audio.stopRecording() }
            TextButton(onClick = stop) {
                Icon(icons.StopCircle, null, tint = accent)
                Text(localized("Stop"), color = accent)
            }
        } else {
            val record: () -> Unit = { audio.startRecording() }
            TextButton(onClick = record) {
                Icon(icons.FiberManualRecord, null, tint = accent)
                Text(localized("Record"), color = accent)
            }
            // With no recordings, only the Record button and the introductory hint at the end of
            // this branch are shown.
            if (audio.recordings.isNotEmpty()) {
                Box {
                    val openMenu: () -> Unit = { menuOpen = true }
                    TextButton(onClick = openMenu) {
                        Icon(icons.GraphicEq, null)
                        // The button is labelled with the selected recording's name, falling back
                        // to the generic label when nothing is selected.
                        Text(
                            audio.selectedRecording?.name ?: localized("Recordings"),
                            maxLines = 1
                        )
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Walks the controller's list in reverse order. Each recording adds a
                        // non-clickable caption of name and formatted duration, followed by its
                        // own Play, Rename and Delete items.
                        for (mark in audio.recordings.reversed()) {
                            Text(
                                mark.name + " \u00b7 " + PlayerState.formatTime(mark.duration),
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                color = dim,
                                style = small
                            )
                            // Every item closes the menu first, so the menu is gone before the
                            // controller acts.
                            DropdownMenuItem(
                                text = { Text(localized("Play")) },
                                onClick = {
                                    menuOpen = false
                                    audio.playRecording(mark, 0.0)
                                },
                                leadingIcon = { Icon(icons.PlayArrow, null) }
                            )
                            // Rename does not call the controller here; it only opens the dialog
                            // by setting selectedMark and copying the current name into
                            // titleDraft.
                            DropdownMenuItem(
                                text = { Text(localized("Rename")) },
                                onClick = {
                                    menuOpen = false
                                    selectedMark = mark
                                    titleDraft = mark.name
                                },
                                leadingIcon = { Icon(icons.Edit, null) }
                            )
                            // Delete calls the controller at once, with no confirmation step in
                            // this bar.
                            DropdownMenuItem(
                                text = { Text(localized("Delete")) },
                                onClick = {
                                    menuOpen = false
                                    audio.deleteRecording(mark)
                                },
                                leadingIcon = {
                                    Icon(
                                        icons.Delete,
                                        null,
                                        tint = MaterialTheme.colorScheme.error
                                    )
                                }
                            )
                        }
                    }
                }
                // The seek buttons, slider, time readout and speed menu depend on a selected
                // recording. Play/pause stays enabled either way and leaves that case to
                // togglePlayback.
                val marked = audio.selectedRecording != null
                IconButton(onClick = { audio.seekBy(-10.0) }, enabled = marked) {
                    Icon(icons.Replay10, localized("Back 10 Seconds"))
                }
                IconButton(onClick = { audio.togglePlayback() }) {
                    Icon(
                        if (audio.isPlaying) icons.Pause else icons.PlayArrow,
                        if (audio.isPlaying) localized("Pause") else localized("Play")
                    )
                }
                IconButton(onClick = { audio.seekBy(10.0) }, enabled = marked) {
                    Icon(icons.Forward10, localized("On 10 Seconds"))
                }
                if (marked) {
                    // Each drag step calls seekTo with the new value, so seeking follows the thumb
                    // continuously rather than only on release.
                    Slider(
                        value = audio.position.toFloat(),
                        onValueChange = { position -> audio.seekTo(position.toDouble()) },
                        modifier = Modifier.width(220.dp),
                        valueRange = 0f..maxOf(audio.duration, 0.1).toFloat()
                    )
                    Text(
                        PlayerState.formatTime(audio.position) + " / " +
                            PlayerState.formatTime(audio.duration),
                        color = dim,
                        style = small
                    )
                    Box {
                        val openSpeedMenu: () -> Unit = { speedMenuOpen = true }
                        TextButton(onClick = openSpeedMenu) {
                            // The button text is RecordingStore.formatSpeed applied to
                            // audio.volume, and a choice from this menu goes to changeVolume.
                            Text(RecordingStore.formatSpeed(audio.volume))
                        }
                        DropdownMenu(
                            expanded = speedMenuOpen,
                            onDismissRequest = { speedMenuOpen = false }
                        ) {
                            Text(
                                localized("Speed"),
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                color = dim,
                                style = small
                            )
                            // Each option closes the menu and then passes its value to
                            // changeVolume.
                            for (option in PlayerState.speedOptions()) {
                                val selectSpeed: () -> Unit = {
                                    speedMenuOpen = false
                                    audio.changeVolume(option)
                                }
                                DropdownMenuItem(
                                    text = { Text(RecordingStore.formatSpeed(option)) },
                                    onClick = selectSpeed,
                                    leadingIcon = {
                                        if (audio.volume == option) {
                                            Icon(icons.Check, null)
                                        }
                                    }
                                )
                            }
                        }
                    }
                } else {
                    // Shown when recordings exist but none is selected, in place of the slider and
                    // speed controls.
                    Text(
                        localized("Tap a mark to hear what was said as it was made."),
                        color = dim, maxLines = 1, style = small
                    )
                }
            } else {
                // Allowed two lines because this longer hint appears when the row has nothing else
                // to show beside Record.
                Text(
                    localized("Record what is said while you mark up: each mark keeps its moment."),
                    color = dim, maxLines = 2, style = small
                )
            }
        }
    }
    // The dialog exists only while selectedMark is non-null. Save passes titleDraft exactly as
    // typed to renameRecording before clearing selectedMark, and no trimming or empty check
    // happens here. Cancel and outside dismissal clear selectedMark without renaming.
    selectedMark?.let { mark ->
        AlertDialog(
            onDismissRequest = { selectedMark = null },
            confirmButton = {
                TextButton(onClick = {
                    audio.renameRecording(mark, titleDraft)
                    selectedMark = null
                }) {
                    Text(localized("Save"))
                }
            },
            dismissButton = {
                TextButton(onClick = { selectedMark = null }) {
                    Text(localized("Cancel"))
                }
            },
            title = { Text(localized("Rename Recording")) },
            text = {
                OutlinedTextField(
                    value = titleDraft,
                    onValueChange = { value -> titleDraft = value },
                    label = { Text(localized("Name")) },
                    singleLine = true
                )
            }
        )
    }
    // Shown while the controller holds a statusMessage. Both OK and outside dismissal write null
    // back to the controller's property, which removes the dialog and also drops this case from
    // the MenuOpenOverBooks flag.
    audio.statusMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { audio.statusMessage = null },
            confirmButton = {
                TextButton(onClick = { audio.statusMessage = null }) {
                    Text(localized("OK"))
                }
            },
            title = { Text(localized("Recording Error")) },
            text = { Text(message) }
        )
    }
}
