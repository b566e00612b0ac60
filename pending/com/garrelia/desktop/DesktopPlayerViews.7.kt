package com.garrelia.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind
import com.garrelia.core.media.MediaTrack
import com.garrelia.core.media.PlaylistItem
import com.garrelia.core.model.BookRecord
import kotlin.collections.getOrNull

@Composable
fun FullPlayer() {
    val controller = LocalAppServices.current
    val store = controller.settingsStore
    // Nothing is drawn when there is no current playback.
    val playback = store.currentPlayback ?: return
    if (!store.isStopped) return
    // Only offered when the current book and file can be resolved
    val onRevealInReader = PlaylistItemFiles.currentBookAndFile(controller)?.let {
        // Keyed on store and controller so the callback stays the same object across
        // recompositions.
        remember(store, controller) { { controller.dismissAndNotify(store) } }
    }
    // getOrNull turns an out-of-range trackIndex into a null track, so the record then falls back
    // to the store's current record.
    val pt = playback.tracks.getOrNull(playback.trackIndex)
    val record = pt?.book ?: store.currentRecord
    Surface(Modifier.fillMaxSize()) {
        FullPlayer(store, onRevealInReader, playback, record, pt)
    }
}

@Composable
fun AddToPlaylistDialog(items: List<PlaylistItem>, dismiss: () -> Unit) {
    val shelf = LocalAppServices.current.shelfController
    var creatingFromAdd by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = dismiss, confirmButton = { TextButtonContent(dismiss) },
        title = { AddToPlaylistTitle(items) },
        text = { AddToPlaylistDialogContent(shelf, items, dismiss, onCreateNew = { creatingFromAdd = true }) },
    )
    if (creatingFromAdd) namePrompt(
        title = Localizer.localize("New Playlist"), confirm = Localizer.localize("Make"),
        onSubmit = remember(shelf, items, dismiss) {
            { name ->
                creatingFromAdd = false
                submitNewPlaylist(shelf, items, dismiss, name)
            }
        },
    )
}

/** Builds a PlaylistItem from a track and the book record that owns it. */
fun toPlaylistItem(track: MediaTrack, record: BookRecord): PlaylistItem {
    // Records without media info are titled as album tracks.
    val kind = record.media?.kind ?: MediaKind.album
    // An empty track artist list falls back to the book's authors; the album is always the book
    // title.
    return PlaylistItem(
        bookKey = record.key, file = track.file, title = track.displayTitle(kind),
        artist = track.artists.ifEmpty { record.authors },
        album = record.title, durationSec = track.duration,
    )
}
