package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import androidx.compose.material3.Text as AppText

@Composable
private fun FullPlayer(
    controller: PlaybackController,
    onBackToBook: (() -> Unit)?,
    player: AudioPlayer,
    book: BookRecord?,
    track: AudioPlayer.PlaylistTrack?,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keyed on controller, the click lambda is created once per controller instead of on
            // every recomposition. The other remembered handlers follow the same rule for
            // controller or player.
            val hide = remember(controller) { { hidePlayerOverlay(controller) } }
            IconButton(onClick = hide) { DesktopPlayerComposables.minimizeIcon() }
            // The header shows currentUrl first, then the record title, and is blank when both are
            // null.
            AppText(controller.currentUrl ?: controller.currentRecord?.title ?: "", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            if (onBackToBook != null) IconButton(onClick = onBackToBook) { DesktopPlayerComposables.backToBookIcon() }
            val resetState = remember(controller) { { resetPlayerState(controller) } }
            TextButton(onClick = resetState) { DesktopPlayerComposables.stopText() }
        }
        // weight(1f) gives this column all height below the 52dp header. It scrolls when the
        // content is taller, and is centered vertically otherwise.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (player.videoEnabled) {
                val showOverlay = remember(controller) { { showPlayerOverlay(controller) } }
                // Video keeps 16:9 up to 900dp wide, and a click brings back the overlay.
                filmPicture(
                    player = player,
                    controller = controller,
                    modifier = Modifier.widthIn(max = 900.dp).fillMaxWidth().aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(10.dp)).clickable(onClick = showOverlay),
                )
            } else {
                // Without a back callback the list is empty, so keyboard handling and the artwork
                // get no back-to-book action.
                val actions = if (onBackToBook != null) {
                    val label = Localizer.localize("Back to the Book")
                    // An accessibility action returns whether it was handled, so this always
                    // reports true after calling onBackToBook.
                    val backToBook = remember(onBackToBook) { { run(onBackToBook); true } }
                    listOf(CustomAccessibilityAction(label, backToBook))
                } else {
                    emptyList()
                }
                actionsByKeyboard(actions = actions) {
                    FullPlayerArtwork(player, onBackToBook, actions)
                }
            }
            Column(Modifier.widthIn(max = 560.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (book != null) {
                    AppText(book.title, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
                    if (book.authors.isNotEmpty()) {
                        AppText(book.authors.joinToString(", "), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Track title and position are shown only for playlists with more than one track.
                if (player.tracks.size > 1 && track != null) {
                    AppText(track.title, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleSmall)
                    // trackIndex is zero-based, so the first of three tracks reads as 1 of 3.
                    AppText(Localizer.localize("%1\$@ of %2\$@", player.trackIndex + 1, player.tracks.size), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
                player.findMarkerAt()?.let { index ->
                    val marker = player.markers[index]
                    // findMarkerAt gives an index into markers or null. An untitled marker is
                    // numbered from 1, so index 0 shows as Chapter 1.
                    AppText(marker.title ?: Localizer.localize("Chapter %1\$@", index + 1), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            }
            // Copying errorMessage into a local lets the null check smart-cast it to a non-null
            // String for the text below.
            val error = player.errorMessage
            // An error takes priority over loading, and the seek bar and controls appear only once
            // the player is ready and has no error.
            if (error != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    AppText(Localizer.localize("Cannot play this file"), style = MaterialTheme.typography.titleSmall)
                    AppText(error, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                }
            } else if (!player.isReady) {
                AppText(Localizer.localize("Opening\u2026"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Column(Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
                    PlayerSeekBar(player, Modifier.fillMaxWidth())
                    Row(Modifier.fillMaxWidth()) {
                        AppText(AudioPlayer.formatTime(player.position), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.weight(1f))
                        // Remaining time is duration minus position, shown with a leading minus:
                        // duration 300 and position 120 format 180.
                        AppText("-" + AudioPlayer.formatTime(player.duration - player.position), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Previous/next buttons only make sense with several tracks or chapters
                val hasMultipleItems = player.tracks.size > 1 || player.markers.size > 1
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (hasMultipleItems) {
                        val previous = remember(player) { { skipToPrevious(player) } }
                        IconButton(onClick = previous) { DesktopPlayerComposables.previousIcon() }
                    }
                    val seekBack = remember(player) { { seekBackward(player) } }
                    IconButton(onClick = seekBack) { DesktopPlayerComposables.seekBackIcon() }
                    val togglePlay = remember(player) { { togglePlayback(player) } }
                    IconButton(onClick = togglePlay, modifier = Modifier.size(80.dp)) { DesktopPlayerComposables.playPauseIcon(player) }
                    val seekAhead = remember(player) { { seekForward(player) } }
                    IconButton(onClick = seekAhead) { DesktopPlayerComposables.seekForwardIcon() }
                    if (hasMultipleItems) {
                        // Enabled while a later track or a chapter after the current position exists
                        val hasNext = player.trackIndex + 1 < player.tracks.size ||
                            player.markers.any { it.start > player.position + 0.5 }
                        // The 0.5 margin skips a chapter starting at or just after the playhead:
                        // at position 10.0 a marker at 10.4 does not enable next, one at 10.6
                        // does.
                        val next = remember(player) { { playNextTrack(player) } }
                        IconButton(onClick = next, enabled = hasNext) { DesktopPlayerComposables.nextIcon() }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    SpeedButton(player)
                    SleepTimerButton(player)
                    // Track, chapter and video buttons appear only when there is something to
                    // pick.
                    if (player.tracks.size > 1) TrackListButton(player)
                    if (player.markers.isNotEmpty()) ChapterListButton(player)
                    if (player.videoEnabled) VideoModeButton(player, controller)
                }
            }
        }
    }
}
