/*
 * Draws the listening part of the settings screen: a heading, chips for the repeat mode, chips for
 * the jump length used in recordings without chapters, a row with the current length and minus and
 * plus buttons, and a footnote. Every value comes from LocalAppTheme.current. Each control hands a
 * changed copy of listeningChoices to a state method, so this function keeps no state of its own
 * and redraws from whatever the state then holds.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.PlaybackRepeat
import com.garrelia.core.media.PlaybackSpeed
import androidx.compose.material3.Text as TextLabel

@Composable
fun ListeningSection() {
    // choices is read once per composition, so each click lambda copies from the value as of the
    // last draw.
    val state = LocalAppTheme.current
    val choices = state.listeningChoices

    TextLabel(
        Localizer.localize("Listening"),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 16.dp),
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextLabel(Localizer.localize("Repeat"))
        // There is one chip per entry of PlaybackRepeat.all, and a chip shows as selected only
        // when it equals choices.repeat.
        PlaybackRepeat.all.forEach { repeat ->
            FilterChip(
                selected = choices.repeat == repeat,
                onClick = { state.updateListeningChoice(choices.copy(repeat = repeat)) },
                label = { TextLabel(repeat.listeningChoiceLabel()) },
            )
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextLabel(Localizer.localize("Jump Without Chapters"))
        // The current length is listed too, even when it is not one of the presets.
        (PlaybackSpeed.presets + choices.jumpMinutes).distinct().sorted().forEach { minutes ->
            FilterChip(
                selected = choices.jumpMinutes == minutes,
                onClick = { state.updateListeningSpeed(choices.copy(jumpMinutes = minutes)) },
                label = { TextLabel(PlaybackSpeed.format(minutes)) },
            )
        }
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextLabel(Localizer.localize("Another Length"))
        // This shows the current length in the same format as the chips, including a value reached
        // only through the buttons.
        TextLabel(PlaybackSpeed.format(choices.jumpMinutes), color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(
            onClick = {
                state.decrementListeningSpeed(
                    choices.copy(jumpMinutes = PlaybackSpeed.stepDown(choices.jumpMinutes)),
                )
            },
            enabled = choices.jumpMinutes > 0.25,
            modifier = Modifier.semantics { contentDescription = Localizer.localize("Decrement") },
        ) { Icon(Icons.Rounded.Remove, null) }
        TextButton(
            onClick = {
                state.incrementListeningSpeed(
                    choices.copy(jumpMinutes = PlaybackSpeed.stepUp(choices.jumpMinutes)),
                )
            },
            enabled = choices.jumpMinutes < 60.0,
            modifier = Modifier.semantics { contentDescription = Localizer.localize("Increment") },
        ) { Icon(Icons.Rounded.Add, null) }
    }
    // Two separately localized sentences are joined with a single space.
    TextLabel(
        Localizer.localize("Repeat plays the track again (or the chapter, when it has chapters), or all of what plays: the playlist, the album or the book, from its start again; Read Aloud reads the chapter again, or the book from its start.") +
            " " +
            Localizer.localize("Jump Without Chapters is how far next and previous go in a recording with no chapters (one on its own, or a part an hour long or more): in the car, on the Lock Screen and on headphones."),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
