package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

@Composable
private fun BackFifteen(
    description: String,
    size: Dp = 24.dp,
) {
    // Only the Box carries the description; the icon has none, so it is announced once.
    Box(
        modifier =
            Modifier
                .size(size)
                .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // Replay glyph with the "15" label drawn over it.
        Icon(
            imageVector = Icons.Outlined.Replay,
            contentDescription = null,
            modifier = Modifier.size(size),
        )
        // The label scales with the icon: at 24.dp it gets 1.92.dp top padding and 7.2.sp text.
        TextLabel(
            text = "15",
            modifier = Modifier.padding(top = (size.value * 0.08f).dp),
            size = (size.value * 0.3f).sp,
            weight = FontWeight.Bold,
        )
    }
}

private fun buildTitle(
    player: PlayerState,
    controller: AudioController,
    fallbackName: String,
): String {
    val status = player.status
    // A status message takes precedence over every other title.
    if (status != null) return status
    if (!player.active) return Localizer.localize("Opening…")

    val clock =
        PlayerState.formatTime(player.time) + " / " + PlayerState.formatTime(player.duration)
    return when {
        // With several tracks, the track name stands in for a chapter title.
        player.tracks.size > 1 -> {
            val name = controller.currentUrl ?: fallbackName
            name + " \u00b7 " + clock
        }
        else -> {
            val i = player.findMarkerAt()
            if (i != null) {
                // Marker indices start at zero, but the label counts from one: index 0 reads
                // "Chapter 1".
                val chapterTitle =
                    player.markers[i].title
                        ?: Localizer.localize("Chapter %1\$@", i + 1)
                chapterTitle + " \u00b7 " + clock
            } else {
                clock
            }
        }
    }
}

/**
 * The position slider: it shows the in-progress drag value while one is held,
 * otherwise the player's current position.
 */
@Composable
private fun PlaceSlider(
    player: PlayerState,
    modifier: Modifier,
) {
    // Keyed on player, so a new player instance starts with no held drag value; null means no drag
    // is in progress.
    val draft = remember(player) { mutableStateOf<Float?>(null) }
    // While dragging, the held value wins so the thumb does not jump back as playback advances.
    val shown = draft.value ?: player.timeProgress.toFloat()
    Slider(
        value = shown,
        onValueChange = { draft.commitSeek(player, it) },
        modifier =
            modifier.semantics {
                text = describePosition()
            },
        onValueChangeFinished = { draft.finishSeek(player) },
    )
}
