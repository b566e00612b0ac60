package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.media.MediaKind
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import androidx.compose.material3.Text as AppText

@Composable
fun MediaTracksSection(record: BookRecord, info: MediaInfo) {
    val theme = LocalAppTheme.current
    val playback = theme.settingsStore2
    // A non-null list opens AddToPlaylistDialog below, and dismissing it resets the list to null.
    // The header menu and each track menu share this state.
    val playlistItems = remember { mutableStateOf<List<Playlist>?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    // A single index means at most one track menu can be open at once. Null means none is open.
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    val tracks = info.sortedTracks
    // Prefers the first audio-format file and falls back to the first file of any format. It is
    // null when the record has no files, and it is still passed on to the click handler and the
    // track menu.
    val firstFile = record.files.firstOrNull { it.format == BookFormat.audio } ?: record.files.firstOrNull()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This `when` is an expression, so it must cover every MediaKind. A new kind needs its
            // own heading here.
            val title = when (info.kind) {
                MediaKind.album -> Localizer.localize("Tracks")
                MediaKind.audiobook -> Localizer.localize("Chapters")
                MediaKind.series -> Localizer.localize("Episodes")
                MediaKind.movie -> Localizer.localize("Parts")
            }
            AppText(text = title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // The weighted spacer pushes the subtitle and the menu button to the row's end.
            Spacer(modifier = Modifier.weight(1f))
            AppText(
                text = buildSubtitle(info, tracks),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen.value = true }) {
                    Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = null)
                }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    RecordMenuItems(appState = theme, record = record, menuOpen = menuOpen, playlistItems = playlistItems)
                }
            }
        }
        if (info.cast.isNotEmpty()) {
            // Lists at most six cast members, joined with commas.
            val castText = info.cast.take(6).joinToString(", ", transform = ::formatCastMember)
            AppText(
                text = Localizer.localize("Starring %1\$@", castText),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        for ((title, groupedTracks) in groupTracks(info, tracks)) {
            // Groups without a title are drawn with no header, so ungrouped tracks appear as a
            // plain list.
            if (title != null) {
                AppText(
                    text = title,
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            for ((index, track) in groupedTracks) {
                val trackTitle = track.displayTitle(info.kind)
                // Highlights a row only when nothing is playing from a URL, the playing record is
                // this one, and its track index matches. A stream or another book's track at the
                // same index must not mark this row.
                val isCurrentTrack = playback.currentUrl == null &&
                    playback.currentRecord?.id == record.id &&
                    playback.currentPlayback?.findTrackIndex() == index
                Box(contentAlignment = Alignment.TopStart) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .pointerInputIfNotNull { selectedIndex.value = index }
                            .onPreviewKeyEvent {
                                // Opens this track's context menu from the keyboard
                                if (KeyShortcuts.isMenuKeyEvent(it)) {
                                    // Returning true consumes the key so it does not also reach
                                    // the click handler or outer key listeners.
                                    selectedIndex.value = index
                                    true
                                } else {
                                    // Other keys pass through unhandled.
                                    false
                                }
                            }
                            .clickable { checkTrackOnDisk(index, firstFile, playback, record,theme) }
                            .semantics { setPlayDescription(trackTitle, this) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The minimum width keeps numbers and the speaker icon in one column, so
                        // titles line up whether or not a row is playing.
                        Box(modifier = Modifier.widthIn(min = 26.dp), contentAlignment = Alignment.CenterEnd) {
                            if (isCurrentTrack) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Outlined.VolumeUp,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            } else {
                                // Uses the stored track number when present, otherwise the 1-based
                                // position, so index 0 shows "1".
                                AppText(
                                    text = (track.number ?: (index + 1)).toString(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            AppText(text = trackTitle)
                            trackSubtitle(info.kind, track, record)?.let {
                                AppText(
                                    text = it,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        track.duration?.let {
                            AppText(
                                text = PlayerState.formatDuration(it),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Every row has its own menu, but only the row whose index equals
                    // selectedIndex expands it. Dismissing clears the selection for all rows.
                    DropdownMenu(
                        expanded = index == selectedIndex.value,
                        onDismissRequest = { selectedIndex.value = null },
                    ) {
                        MediaTrackMenuItems(
                            file = firstFile,
                            playback = playback,
                            record = record,
                            appState = theme,
                            index = index,
                            track = track,
                            selectedIndex = selectedIndex,
                            playlistItems = playlistItems,
                        )
                    }
                }
                HorizontalDivider()
            }
        }
    }
    // The dialog sits outside the Column, so it does not take part in the list layout.
    playlistItems.value?.let { playlists ->
        AddToPlaylistDialog(playlists = playlists, onDismiss = { playlistItems.value = null })
    }
}
