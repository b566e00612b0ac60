package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import com.garrelia.core.reader.SleepTimer

/**
 * The sleep button: a dropdown menu for the player's [SleepTimer], and a dialog to pick
 * how long it lasts, prefilled from the saved sleep length.
 */
@Composable
private fun SleepButton(player: PlayerState) {
    val app = LocalAppState.current
    // Keyed on player, so a different player starts with the menu and dialog closed.
    val menuOpen = remember(player) { mutableStateOf(false) }
    val dialogOpen = remember(player) { mutableStateOf(false) }
    val timer = player.sleepTimer()
    Box {
        TextButton(
            onClick = { openMenu2(menuOpen) },
            modifier = Modifier.semantics { describeSleepButton(timer, player) },
        ) { SleepButtonLabel(timer, player) }
        DropdownMenu(
            expanded = isMenuOpen(menuOpen),
            onDismissRequest = { closeMenu(menuOpen) },
        ) { sleepMenuContent(timer, menuOpen, player, dialogOpen) }
    }
    if (readBooleanState(dialogOpen)) {
        // Read again on every recomposition, but only its first value seeds the dialog.
        val minutes = app.currentPreferences().sleepMinutes
        SleepLengthDialog(minutes,
            keep = { length -> app.updatePreferences { withSleepMinutes(length) } },
            dismiss = { hideDialog(dialogOpen) },
            start = { player.startSleepTimer(it) },
        )
    }
}

/**
 * Dialog to pick how long the sleep timer runs, starting from [kept] clamped to
 * [SleepTimer.minuteRange].
 *
 * @param kept the saved sleep length to start from
 * @param keep saves the chosen length
 * @param dismiss closes the dialog
 * @param start starts the sleep timer with the chosen length
 */
@Composable
private fun SleepLengthDialog(
    kept: Int,
    keep: (Int) -> Unit,
    dismiss: () -> Unit,
    start: (Int) -> Unit,
) {
    // Not keyed on kept, so a later change to the saved length does not reset the pick while the
    // dialog is shown. Closing drops this state, so each opening starts again from kept.
    val length = androidx.compose.runtime.remember {
        // A saved length outside SleepTimer.minuteRange is moved to the nearest end of that range.
        mutableIntStateOf(kept.coerceIn(SleepTimer.minuteRange))
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            SleepLengthOkButton(dismiss, start, length)
        },
        dismissButton = { SleepLengthCancelButton(dismiss) },
        title = { SleepLengthDialogTitle() },
        text = {
            SleepLengthDialogContent(length, keep)
        },
    )
}
