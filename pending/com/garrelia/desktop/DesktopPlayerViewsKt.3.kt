package com.garrelia.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.SleepTimer
import androidx.compose.material3.Text as DesktopText

/**
 * Setting the state to false hides a dialog that is shown while the state is true.
 */
internal fun MutableState<Boolean>.hideDialog() {
    value = false
}

internal fun SemanticsPropertyReceiver.setSleepDescription(sleepTimer: SleepTimer?, playerState: PlayerState) {
    val timerTitle = Localizer.localize("Sleep Timer")
    val description = if (sleepTimer != null) {
        // Remaining time is measured against the player's time, not the wall clock. If localizing
        // the "left" format yields null, "Off" is shown instead.
        Localizer.localize("%1\$@ left", PlayerState.formatTime(sleepTimer.remainingAt(playerState.time)))
            ?: Localizer.localize("Off")
    } else {
        Localizer.localize("Off")
    }
    AccessibilityHelper.setDescriptions(this, timerTitle, description)
}

@Composable
private fun RowScope.sleepButtonContent(sleepTimer: SleepTimer?, playerState: PlayerState) {
    // The icon has no description of its own because the text beside it labels the button.
    Icon(
        imageVector = Icons.Outlined.Bedtime,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    // While a timer runs, the label shows the time remaining; otherwise it reads "Sleep".
    DesktopText(
        text = sleepTimer
            ?.let { PlayerState.formatTime(it.remainingAt(playerState.time)) }
            ?: Localizer.localize("Sleep"),
    )
}

@Composable
private fun ColumnScope.sleepMenuItems(
    sleepTimer: SleepTimer?,
    menuState: MutableState<Boolean>,
    playerState: PlayerState,
    dialogState: MutableState<Boolean>,
) {
    // Turn Off and its divider appear only while a timer is running.
    if (sleepTimer != null) {
        DropdownMenuItem(
            text = { DesktopText(Localizer.localize("Turn Off")) },
            onClick = {
                menuState.value = false
                playerState.clearPlaybackState()
            },
        )
        HorizontalDivider()
    }
    DesktopText(
        text = Localizer.localize("Stop Playing After"),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    SleepTimer.presets.forEach { minutes ->
        DropdownMenuItem(
            text = { DesktopText(formatHoursMinutes(minutes)) },
            onClick = {
                menuState.value = false
                playerState.setPlaybackStateFromIndex(minutes)
            },
        )
    }
    // Custom closes the menu before opening the dialog, so the two are never shown together.
    DropdownMenuItem(
        text = { DesktopText(Localizer.localize("Custom…")) },
        onClick = {
            menuState.value = false
            dialogState.value = true
        },
    )
    // End of Chapter is offered only when a target time can be found.
    if (playerState.findTargetTime() != null) {
        DropdownMenuItem(
            text = { DesktopText(Localizer.localize("End of Chapter")) },
            onClick = {
                menuState.value = false
                playerState.applyTimeTarget()
            },
        )
    }
}

@Composable
private fun SleepLengthDialog(
    currentMinutes: Int,
    onLengthSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so the selection is seeded from currentMinutes only on first
    // composition; later changes to currentMinutes do not reset it.
    var selectedMinutes by remember { mutableIntStateOf(currentMinutes) }

    // The empty dismiss handler means clicking outside or pressing Escape does not close the
    // dialog; only OK and Cancel do.
    AlertDialog(
        onDismissRequest = {},
        title = { DesktopText(Localizer.localize("Stop Playing After")) },
        text = { Picker(minutes = SleepTimer.presets, selection = selectedMinutes, onSelect = {
            // Only report a selection that differs from the current one.
            if (it != selectedMinutes) {
                // Each distinct pick is reported at once, so the value is applied before OK;
                // Cancel only closes and leaves reported picks in place.
                selectedMinutes = it
                onLengthSelected(it)
            }
        }) },
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    onLengthSelected(selectedMinutes)
                },
                content = { DesktopText(Localizer.localize("OK")) },
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = { DesktopText(Localizer.localize("Cancel")) },
            )
        },
    )
}

@Composable
private fun RowScope.sleepLengthPickerLabel(currentMinutes: Int) {
    // Both labels get the same weight and centre their text within their share of the row.
    DesktopText(
        text = Localizer.localize("Length"),
        modifier = Modifier
            .weight(0.33f)
            .wrapContentWidth(Alignment.CenterHorizontally),
    )
    DesktopText(
        text = formatHoursMinutes(currentMinutes),
        modifier = Modifier
            .weight(0.33f)
            .wrapContentWidth(Alignment.CenterHorizontally),
    )
}

@Composable
private fun SleepTimerDialog(
    font: FontSpec,
    sleepMinutes: Int,
    onDismiss: () -> Unit,
    libraryController: LibraryController,
) {
    val sleepLengthDialog = PlayerSheetKeys.rememberPlayerMenuState()

    DesktopReaderDialog(
        font = font,
        title = Localizer.localize("Sleep Timer"),
        actions = {
            TextButton(
                onClick = {
                    sleepLengthDialog.show()
                },
                content = { DesktopText(formatHoursMinutes(sleepMinutes)) },
            )

            if (sleepLengthDialog.isVisible) {
                SleepLengthDialog(
                    currentMinutes = sleepMinutes,
                    onLengthSelected = {
                        libraryController.applyPreferences { copy(sleepMinutes = it) }
                    },
                    onDismiss = { sleepLengthDialog.hide() },
                )
            }
        },
        onDismiss = onDismiss,
    )
}
