package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.media.PlaylistItem
import androidx.compose.material3.Text as TextLabel

internal class HideEngine(val controller: AudioController) : () -> Unit {
    /**
     * This clears the stopped flag; it does not set it.
     */
    override fun invoke() { controller.stopped = false }
}

internal class ResetEngine(val controller: AudioController) : () -> Unit {
    override fun invoke() { controller.reset() }
}

internal class ShowEngine(val controller: AudioController) : () -> Unit {
    override fun invoke() { controller.loading = true }
}

/** Runs [work] and always returns true. */
internal fun <T> runAndReturnTrue(work: () -> T): Boolean {
    work()
    return true
}

@Composable
private fun FullPlayerArtwork(
    player: PlayerState,
    skipForward: (() -> Unit)?,
    trackActions: List<CustomAccessibilityAction>,
) {
    // The clip uses the same 10 dp corners as the shadow so the artwork and its shadow outline
    // match.
    val base = Modifier.size(260.dp).shadow(8.dp, RoundedCornerShape(10.dp))
        .clip(RoundedCornerShape(10.dp))
    // Single click is a no-op so only a double click skips forward; without a skip handler the
    // artwork gets neither the gesture nor the accessibility actions.
    val tap = if (skipForward != null)
        Modifier.combinedClickable(onClick = {}, onDoubleClick = skipForward).semantics {
            // Exposes the given actions to accessibility services.
            customActions = trackActions
        }
    else Modifier
    PlayingPicture(player, base.then(tap), ContentScale.Fit)
}

internal class PreviousTrackAction(val player: PlayerState) : () -> Unit {
    override fun invoke() { player.previousTrack() }
}

internal class SkipBackAction(val player: PlayerState) : () -> Unit {
    /**
     * A negative offset moves back; back is 15 while forward is 30, so the two buttons are not
     * symmetric.
     */
    override fun invoke() { player.skip(-15.0) }
}

internal class TogglePlaybackAction(val player: PlayerState) : () -> Unit {
    override fun invoke() { player.togglePlayback() }
}

@Composable
private fun PlayPauseIcon2(player: PlayerState) {
    val icon: ImageVector = if (player.running) Icons.Outlined.PauseCircle else Icons.Outlined.PlayCircle
    // The description follows the same running flag as the icon, so screen readers announce the
    // action the button performs.
    val label: String = if (player.running) localized("Pause") else localized("Play")
    Icon(icon, label, Modifier.size(72.dp), tint = MaterialTheme.colorScheme.primary)
}

internal class SkipForwardAction(val player: PlayerState) : () -> Unit {
    override fun invoke() { player.skip(30.0) }
}

internal class NextTrackAction(val player: PlayerState) : () -> Unit {
    override fun invoke() { player.nextTrack() }
}

@Composable
private fun TextButtonContent(onClick: () -> Unit) {
    TextButton(onClick = onClick, content = StringResources.dismissButtonContent)
}

@Composable
private fun AddToPlaylistTitle(items: List<PlaylistItem>) {
    // Only a single item is named by its title, so items[0] is read just when size is 1; any other
    // count, including 0, uses the plural form with the number.
    val title = if (items.size == 1) localized("Add “%1\$@”", items[0].title) else localized("Add %1\$@ Tracks", items.size)
    TextLabel(title)
}

@Composable
private fun AddToPlaylistDialogContent(
    store: PlaylistsState,
    items: List<PlaylistItem>,
    onDismiss: () -> Unit,
    showingNewPlaylist: MutableState<Boolean>,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        TextButton(onClick = { openDialog(showingNewPlaylist) }, content = StringResources.newPlaylistButtonContent)
        for (pl in store.playlists()) {
            ListItem(
                headlineContent = { PlaylistLabel(pl) },
                modifier = Modifier.clickable {
                    // Items are added before dismissing, so the dialog closes only after the
                    // chosen playlist holds them.
                    store.addItems(pl.id, items)
                    onDismiss()
                },
            )
        }
    }
}
