package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Compact folded player: a round card with the cover picture, a progress ring and a play/pause button.
@Composable
fun FoldedPlayer(modifier: Modifier = Modifier) {
    val audio = appState.current.audioController
    val playback = audio.currentPlayback ?: return
    // Emits nothing unless the panel is immersive and playback has not stopped, so the folded card
    // only shows alongside live playback.
    if (!audio.immersive || audio.isStopped) return
    // The record title comes first, then the URL, then an empty string, so the accessibility label
    // always gets a non-null value.
    val title = audio.currentRecord?.title ?: audio.currentUrl ?: ""
    // One accent serves both the progress ring and the button background.
    val buttonAccent = MaterialTheme.colorScheme.primary
    val track = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
    // The 46dp cover sits centred in 54dp, leaving a 4dp margin, and the 22dp button overlaps the
    // bottom-right edge.
    Box(modifier = modifier.size(54.dp), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier.fillMaxSize().floatingBar(
                "foldedPlayer",
                MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.onSurface, CircleShape,
            ).clickable { audio.dismissPanel() }
                .semantics { setPlayerBarDescription(title, this) },
            contentAlignment = Alignment.Center,
        ) {
            // Cover picture, clipped to a circle…
            playingPicture(playback, Modifier.size(46.dp).clip(CircleShape))
            // …with the progress ring drawn on top.
            Canvas(modifier = Modifier.size(46.dp)) {
                drawProgressRing(track, buttonAccent, playback, this)
            }
        }
        // Play/pause button on the bottom-right corner.
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).size(22.dp)
                .clip(CircleShape).background(buttonAccent)
                .clickable(enabled = playback.active) { audio.resetPlayback(playback) }
                .semantics { setPlayPauseDescription(playback, this) },
            contentAlignment = Alignment.Center,
        ) {
            // The description is null because the semantics on the enclosing box already describe
            // play/pause.
            Icon(
                if (playback.running) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
    }
}
