package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.SleepTimer
import androidx.compose.material3.Text as AppText

// These player-view helpers cover the sleep-length dialog with its
// step and slider handlers, plus the track dropdown and its item text.
// Declared elsewhere in the player views:
// fun formatHoursMinutes(minutes: Int): String
// fun readSleepLength(state: MutableIntState): Int
// fun updateSleepLength(onChange: (Int) -> Unit, state: MutableIntState, value: Int)

/** The sleeptimer: pick the length of audio to play. */
@Composable
private fun SleepLengthDialogContent(
    minutes: MutableIntState,
    onChange: (Int) -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        AppText(
            Localizer.localize("Playing stops after this much of it, the sound fading out over the last seconds."),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        // The chosen length, live as the buttons and the slider change it.
        AppText(
            formatHoursMinutes(readSleepLength(minutes)),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // One press takes five minutes off. At the bottom of the range the clamp keeps the
            // value where it is.
            TextButton(onClick = {
                val next = (readSleepLength(minutes) - 5).coerceIn(SleepTimer.minuteRange)
                updateSleepLength(onChange, minutes, next)
            }) { AppText("-") }
            // The slider snaps its raw position to the nearest multiple of five and then clamps it
            // to SleepTimer.minuteRange, so ends of the range that are not multiples of five still
            // hold. For example, 37.4 gives 7.48, which rounds to 7 and becomes 35, while 37.6
            // rounds to 8 and becomes 40.
            Slider(
                value = readSleepLength(minutes).toFloat(),
                onValueChange = { raw ->
                    // Snap the slider position to whole steps of five.
                    val snapped = Math.round(raw / 5) * 5
                    val next = snapped.coerceIn(SleepTimer.minuteRange)
                    updateSleepLength(onChange, minutes, next)
                },
                valueRange = SleepTimer.minuteRange.first.toFloat()..SleepTimer.minuteRange.last.toFloat(),
                stepSize = 5f,
                modifier = Modifier.width(260.dp).semantics {
                    // The spoken value is formatted from the same reading as the heading above, so
                    // screen readers announce the length that is on screen.
                    AccessibilitySemantics.setDescriptions(
                        this,
                        Localizer.localize("Length"),
                        formatHoursMinutes(readSleepLength(minutes)),
                    )
                },
            )
            // One press adds five minutes. At the top of the range the clamp keeps the value where
            // it is.
            TextButton(onClick = {
                val next = (readSleepLength(minutes) + 5).coerceIn(SleepTimer.minuteRange)
                updateSleepLength(onChange, minutes, next)
            }) { AppText("+") }
        }
    }
}

/** The items of the tracks menu, one per track of the player. */
@Composable
private fun TracksButtonContent(
    player: AudioPlayer,
    expanded: MutableState<Boolean>,
    scope: androidx.compose.foundation.layout.ColumnScope,
) {
    with(scope) {
        // The index is zero-based and is compared directly with player.trackIndex. The label adds
        // one, so the first track reads "1  title".
        player.tracks.forEachIndexed { index, track ->
            DropdownMenuItem(
                text = {
                    // The active track is shown in semi-bold.
                    val isActive = index == player.trackIndex
                    AppText("${index + 1}  ${track.title}", fontWeight = if (isActive) FontWeight.SemiBold else null)
                },
                onClick = {
                    expanded.value = false
                    player.requestTrack(index, playNow = true)
                },
                // Only the active track gets a trailing icon.
                trailingIcon = if (index == player.trackIndex) {
                    { AppText("\u2713") }
                } else null,
            )
        }
    }
}
