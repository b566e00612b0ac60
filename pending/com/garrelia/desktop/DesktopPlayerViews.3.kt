package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun FilmButtons(
    player: PlayerState,
    playback: AudioController,
) {
    var languageExpanded by remember { mutableStateOf(false) }
    var settingsExpanded by remember { mutableStateOf(false) }
    val currentFile = player.tracks.getOrNull(player.trackIndex)?.file
    // Switches the subtitle cache whenever the current track's file changes.
    LaunchedEffect(currentFile) {
        // A null file leaves the cache on its previous file.
        if (currentFile != null) playback.subtitleCache.switchFile(currentFile)
    }
    // The language menu appears only when there is a choice of audio stream.
    if (player.audioStreams.size > 1) {
        Box {
            TextButton(onClick = { languageExpanded = true }) {
                Text(StringResources.audioLanguage())
            }
            DropdownMenu(
                expanded = languageExpanded,
                onDismissRequest = { languageExpanded = false },
            ) {
                player.audioStreams.forEachIndexed { ai, stream ->
                    val chId = stream.channelId
                    // Streams without a channelId are left out of the menu.
                    if (chId != null) {
                        val chIds = player.audioStreams.mapNotNull { it.channelId }
                        // && binds tighter than ||, so the first stream always gets a language
                        // header, while later ones get one only when every non-null channelId is
                        // distinct and differs from the previous stream's. A single duplicate
                        // leaves just the first header.
                        if (ai == 0 || chIds.toSet().size == chIds.size && chId != player.audioStreams.getOrNull(ai - 1)?.channelId) {
                            Text(
                                stream.language,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(top = 8.dp, bottom = 2.dp, start = 8.dp),
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Choosing a stream jumps to its track and restarts at position 0; the
                        // duration falls back to 0 if trackIndex is out of range.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    buildString {
                                        append(stream.codecShortName)
                                        // Atmos takes precedence over the channel count; stereo or
                                        // fewer shows only the codec name.
                                        if (stream.isAtmos) append(" (Dolby Atmos 🌌)")
                                        else if (stream.channels > 2) append(" (${stream.channels}ch ${StringResources.audioChannels()})")
                                    },
                                )
                            },
                            onClick = {
                                languageExpanded = false
                                player.trackIndex = stream.trackIndex
                                player.durationMs = player.tracks.getOrNull(stream.trackIndex)?.durationMs ?: 0
                                player.positionMs = 0
                            },
                            modifier = Modifier.height(32.dp),
                        )
                    }
                }
            }
        }
    }
    TextButton(onClick = { settingsExpanded = true }) { Text(StringResources.subtitles()) }
    IconButton(onClick = { playback.showSettings = true }) { Icon(StringResources.settingsIcon(), null) }
    if (settingsExpanded) {
        SubtitlesDialog(playback.subtitleCache, { settingsExpanded = false })
    }
}
