/*
 * Small building blocks for a settings screen: the sample-book dialog buttons, handlers and labels
 * for listening choices, accessibility text for the speed stepper, navigation to places, timestamp
 * formatting and a title/value row. Each listening change calls controller.applyListeningChoices
 * with a copy of the given ListeningChoices that changes one field. Callers must therefore pass
 * the choices currently in effect, or the other fields are written back with older values.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.media.ListeningChoices
import com.garrelia.core.media.PlaybackRepeat
import com.garrelia.core.media.PlaybackSpeed
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

// Confirm buttons of the demo library choice: each closes the choice and starts its action.
@Composable
private fun demoLibraryButtons(onClick: () -> Unit, controller: LibraryController) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // onClick runs first, so the dialog closes before the work starts. launch returns at once
        // and the load or save continues in controller.scope.
        TextButton(
            onClick = {
                onClick()
                controller.scope.launch { controller.loadSampleBook() }
            },
        ) {
            Text(localized("Read Online"))
        }
        TextButton(
            onClick = {
                onClick()
                controller.scope.launch { controller.saveSampleBookToDevice() }
            },
        ) {
            Text(localized("Save To Device"))
        }
    }
}

@Composable
private fun demoLibraryDismissButton(onDismiss: () -> Unit) {
    // Cancel only calls onDismiss and starts no controller work.
    TextButton(onClick = onDismiss) {
        Text(localized("Cancel"))
    }
}

private fun selectRepeat(
    controller: LibraryController,
    choices: ListeningChoices,
    value: PlaybackRepeat,
) {
    // copy replaces only repeat; speed and any other fields are taken unchanged from choices.
    controller.applyListeningChoices(choices.copy(repeat = value))
}

@Composable
private fun repeatLabel(value: PlaybackRepeat) {
    Text(localized(value.label))
}

private fun selectSpeed(
    controller: LibraryController,
    choices: ListeningChoices,
    speed: Double,
) {
    // Unlike the step helpers, this stores the speed as given, without PlaybackSpeed.clamp.
    controller.applyListeningChoices(choices.copy(speed = speed))
}

@Composable
private fun speedLabel(
    playbackSpeed: PlaybackSpeed,
    speed: Double,
) {
    // The label comes from playbackSpeed.format and does not go through localized.
    Text(playbackSpeed.format(speed))
}

private fun SemanticsPropertyReceiver.decrementDescription() {
    // Called inside a semantics block, this gives the stepper's minus control a localized spoken
    // label.
    contentDescription = localized("Decrement")
}

// Steps the speed down by 0.25.
private fun decreaseSpeed(
    controller: LibraryController,
    choices: ListeningChoices,
    playbackSpeed: PlaybackSpeed,
) {
    // For example, 1.0 becomes clamp(0.75), so the result always passes through clamp before it is
    // stored.
    controller.applyListeningChoices(choices.copy(speed = playbackSpeed.clamp(choices.speed - 0.25)))
}

private fun SemanticsPropertyReceiver.incrementDescription() {
    contentDescription = localized("Increment")
}

// Steps the speed up by 0.25.
private fun increaseSpeed(
    controller: LibraryController,
    choices: ListeningChoices,
    playbackSpeed: PlaybackSpeed,
) {
    // For example, 1.5 becomes clamp(1.75) before it is stored.
    controller.applyListeningChoices(choices.copy(speed = playbackSpeed.clamp(choices.speed + 0.25)))
}

private fun openPlaces(navigator: Navigator) {
    navigator.navigate(Screen.Places)
}

private fun formatTimestamp(millis: Long): String {
    // Builds a new formatter on every call, so a change in AppLocale.locale() applies to the next
    // timestamp; the date is MEDIUM and the time SHORT.
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, AppLocale.locale())
        .format(Date(millis))
}

@Composable
private fun Labeled(
    title: String,
    value: String,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all leftover width, which pushes the value to the row's end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
