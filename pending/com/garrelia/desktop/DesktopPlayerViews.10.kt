package com.garrelia.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

private fun openDropdown(state: MutableState<Boolean>) = assignFlag(state, true)

private fun activateSelection(audio: AudioController) = audio.setPlayerVisible(true)

private fun describePlayerSemantics(
    listener: PlayerState.PlayerStateListener?,
    fallback: String,
    action: (() -> Unit)?,
    semantics: SemanticsPropertyReceiver,
) {
    // Uses the fallback when there is no listener or its title is null.
    val name: String = listener?.title() ?: fallback
    // %1$@ is filled with the title, so screen readers hear the track name before the hint.
    semantics.contentDescription = Localizer.localize("%1\$@, Show the Player", name)

    // The "Back to the Book" action is added only when a callback exists; otherwise no custom
    // actions are set.
    action?.let { callback ->
        val label: String = Localizer.localize("Back to the Book")
        semantics.customActions =
            listOf(CustomAccessibilityAction(label = label) {
                callback()
                // Returning true reports the custom accessibility action as handled.
                true
            })
    }
}

private fun closeDropdown(state: MutableState<Boolean>) = assignFlag(state, false)

@Composable
private fun ActionMenuItem(
    backToBook: (() -> Unit)?,
    state: MutableState<Boolean>,
    scope: ColumnScope,
) {
    DropdownMenuItem(
        text = DesktopPlayerComposables.backToBookTextLambda,
        onClick = {
            closeDropdown(state)
            backToBook?.invoke()
        },
        leadingIcon = DesktopPlayerComposables.bookIconLambda,
    )
}

@Composable
private fun PlayPauseIcon(player: PlayerState) = Icon(
    imageVector = if (player.running) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
    contentDescription = if (player.running) Localizer.localize("Pause") else Localizer.localize("Play"),
)

/**
 * Skips are asymmetric: 15 back, 30 forward, in whatever units seekBy takes.
 */
private fun skipBack(player: PlayerState) = player.seekBy(-15.0)

private fun stopPlayback(player: PlayerState) = player.togglePlay()

private fun skipForward(player: PlayerState) = player.seekBy(30.0)

private fun nextTrack(player: PlayerState) = player.nextTrack()

private fun previousTrack(player: PlayerState) = player.previousTrack()

private fun openTrackMenu(state: MutableState<Boolean>) = writeFlag(state, true)

private fun enableFilter(audio: AudioController) = audio.setFilterEnabled(true)

private fun enableRepeat(audio: AudioController) = audio.setRepeatEnabled(true)

private fun resetFilters(audio: AudioController) = audio.resetFilters()

private fun readMenuFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenuFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPanelFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePanelFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showTrackMenu(state: MutableState<Boolean>) = writeMenuFlag(state, true)

private fun hideTrackMenu(state: MutableState<Boolean>) = writeMenuFlag(state, false)

// One entry per track; the selected one gets a trailing icon.
@Composable
private fun TrackMenuItems(player: PlayerState, state: MutableState<Boolean>, scope: ColumnScope) {
    player.tracks().forEachIndexed { index, track ->
        DropdownMenuItem(
            text = { TrackLabel(track) },
            onClick = { selectTrack(player, index, state) },
            trailingIcon = if (player.selectedTrackIndex() == index) DesktopPlayerComposables.chosenIconLambda else null,
        )
    }
}

@Composable
private fun TrackLabel(track: PlayerState.Track) {
    TextLabel(track.label())
}

private fun selectTrack(player: PlayerState, index: Int, state: MutableState<Boolean>) {
    // The menu closes before the track changes, so it is dismissed whichever entry is chosen.
    writeMenuFlag(state, false)
    player.selectTrack(index)
}

private fun openSpeedMenu(state: MutableState<Boolean>) = writePanelFlag(state, true)

private fun switchSettings(audio: AudioController) {
    // The player is hidden before the video is shown.
    audio.setPlayerVisible(false)
    audio.setVideoVisible(true)
}

private fun closeSpeedMenu(state: MutableState<Boolean>) = writePanelFlag(state, false)

private fun describeWithText(text: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = text
}

private fun readSpeedValue(state: MutableState<Float?>): Float? = state.value

private fun writeSpeedValue(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

private fun describePosition(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = Localizer.localize("Position")
}

/**
 * The fraction is stored before seeking is flagged, so whatever reacts to the flag already sees
 * the pending value.
 */
private fun commitSeek(player: PlayerState, state: MutableState<Float?>, value: Float) {
    writeSpeedValue(state, value)
    player.setSeeking(true)
}

// The stored value is a fraction of the duration.
private fun finishSeek(player: PlayerState, state: MutableState<Float?>) {
    // With no stored fraction (no drag under way) the seek is skipped, but the value is still
    // cleared and seeking turned off. Example: 0.25 of a 600-unit duration seeks to 150.
    readSpeedValue(state)?.let { player.seekTo(it * player.duration()) }
    writeSpeedValue(state, null)
    player.setSeeking(false)
}

private fun readSpeedMenuFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSpeedMenuFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun openSpeedPanel(state: MutableState<Boolean>) = writeSpeedMenuFlag(state, true)

private fun describeSpeed(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = Localizer.localize("Speed")
}

@Composable
private fun SpeedButtonContent(player: PlayerState, scope: RowScope) {
    // The icon is decorative; the speed text beside it carries the meaning.
    Icon(Icons.Outlined.Speed, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    TextLabel(formatTrimmedFloat(player.speed()) + "\u00d7")
}

private fun closeSpeedPanel(state: MutableState<Boolean>) = writeSpeedMenuFlag(state, false)

// One entry per available speed; the current one gets a trailing icon.
@Composable
private fun SpeedMenuItems(state: MutableState<Boolean>, player: PlayerState, scope: ColumnScope) {
    for (speed in PlayerState.speedOptions()) {
        DropdownMenuItem(
            text = { SpeedLabel(speed) },
            onClick = { selectSpeed(player, speed, state) },
            trailingIcon = if (speed == player.speed()) DesktopPlayerComposables.checkIconLambda else null,
        )
    }
}

@Composable
private fun SpeedLabel(speed: Float) {
    // 1.0 reads "Normal"; every other speed is shown as a number followed by a multiplication
    // sign.
    TextLabel(if (speed == 1.0f) Localizer.localize("Normal") else formatTrimmedFloat(speed) + "\u00d7")
}

private fun selectSpeed(player: PlayerState, value: Float, state: MutableState<Boolean>) {
    // The menu closes before the speed changes.
    writeSpeedMenuFlag(state, false)
    player.changeSpeed(value)
}

private fun readSpeedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSpeedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
