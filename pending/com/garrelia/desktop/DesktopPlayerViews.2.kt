package com.garrelia.desktop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shows the bar for the playing book, keeps the open state of the subtitle and menu
// panels, and loads subtitles when the current track's file changes.
@Composable
fun PlayerBar(readerBookID: String? = null) {
    val audio = LocalAppState.current.settingsStore2
    val playback = audio.currentPlayback ?: return
    // Returning before the remember calls drops both panel states, so the panels start closed when
    // the bar comes back.
    if (audio.isSaving || audio.isStopped) return
    // The title falls back to the URL; with neither, no bar is shown.
    val title = audio.currentRecord?.title ?: audio.currentUrl ?: return
    val subtitlesOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }

    // Load subtitles for the current track's file. Keyed on the file so track changes
    // and new sessions refresh them.
    val currentFile = playback.tracks.getOrNull(playback.trackIndex)?.file
        ?.takeIf { playback.videoEnabled }
    // With video off the key is null, so nothing loads and the cache keeps its last file.
    LaunchedEffect(currentFile) {
        if (currentFile != null) audio.subtitleCache.switchFile(currentFile)
    }
    if (subtitlesOpen.value) {
        SubtitlesDialog(audio.subtitleCache) { subtitlesOpen.value = false }
    }

    // The current track is passed on only when the playlist has more than one file.
    val track = playback.tracks.getOrNull(playback.trackIndex)
        ?.takeIf { playback.tracks.size > 1 }
    val backToBook = backToBookAction(readerBookID)
    Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 3.dp) {
        renderPlayerBar(backToBook, playback, audio, track, title, menuOpen, subtitlesOpen)
    }
}
