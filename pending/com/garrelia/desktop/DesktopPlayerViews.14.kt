package com.garrelia.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.AudioSpot
import com.garrelia.core.media.CastMember
import com.garrelia.core.media.MediaTrack
import com.garrelia.core.media.Playlist
import com.garrelia.core.media.PlaylistItem
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import androidx.compose.material3.Text as TextLabel

@Composable
private fun PlaylistLabel(playlist: Playlist) = TextLabel(playlist.name)

/**
 * Items are appended before onDismiss, so dismissal always follows the change.
 */
private fun addToPlaylist(playlists: PlaylistsState, items: List<PlaylistItem>, playlist: Playlist, onDismiss: () -> Unit) {
	playlists.appendItems(items, playlist.id)
	onDismiss()
}

// Closes the name dialog; a playlist is only created for a non-blank name.
private fun submitNewPlaylist(playlists: PlaylistsState, items: List<PlaylistItem>, onDismiss: () -> Unit, dialogShown: MutableState<Boolean>, name: String?) {
	// The dialog closes on every outcome, but onDismiss runs only after a playlist is created, so
	// a cancelled (null) or blank name leaves the caller open.
	writeFlag2(dialogShown, false)
	if (name != null) {
		if (!name.isBlank()) {
			playlists.createPlaylist(name, items)
			onDismiss()
		}
	}
}

@Composable
private fun ColumnScope.RecordMenuItems(library: LibraryController, record: BookRecord, expanded: MutableState<Boolean>, playlistItems: MutableState<List<PlaylistItem>?>) {
	// Each item closes the menu before acting, and builds the playlist items from the record
	// afresh on every click.
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.playNextLabel, onClick = {
		setMenuOpen(expanded, false)
		PlaylistItemFiles.playPlaylistItems(library, PlaylistItemFiles.buildPlaylistItems(library, record), playNext = true)
	})
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.playLastLabel, onClick = {
		setMenuOpen(expanded, false)
		PlaylistItemFiles.playPlaylistItems(library, PlaylistItemFiles.buildPlaylistItems(library, record), playNext = false)
	})
	// This only stores the items in playlistItems; no playlist is changed here.
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.addToPlaylistLabel, onClick = {
		setMenuOpen(expanded, false)
		setPlaylistItems(playlistItems, PlaylistItemFiles.buildPlaylistItems(library, record))
	})
}

private fun formatCastMember(member: CastMember): CharSequence {
	val role = member.role
	// Example: name "Ann" with role "Narrator" gives "Ann (Narrator)"; with no role, just "Ann".
	return if (role != null) "${member.name} ($role)" else member.name
}

private fun selectTrackIndex(index: Int, selectedIndex: MutableState<Int?>) {
	setSelectedIndex(selectedIndex, index)
}

/**
 * Same as warnIfNotOnDisk, with the index passed first.
 */
private fun playTrackAt(index: Int, book: BookFile?, audioController: AudioController, record: BookRecord, library: LibraryController) {
	warnIfNotOnDisk(book, audioController, record, library, index)
}

// Starts playback at the given track; when a file is given but nothing can be played, shows a notice.
private fun warnIfNotOnDisk(book: BookFile?, audioController: AudioController, record: BookRecord, library: LibraryController, index: Int) {
	val file = book
	// A null book skips playback and shows no notice; a null result from play is taken as nothing
	// playable. Playback starts at offset 0.0 of the chosen track.
	if (file != null && audioController.play(record, file, AudioSpot(index, 0.0)) == null) library.setStatusMessage(Localizer.localize("None of it is on this computer yet. Download its books first."))
}

private fun setPlayDescription(tracks: String, properties: SemanticsPropertyReceiver) {
	// The backslash keeps the dollar sign literal, so Localizer receives the positional
	// placeholder and fills it with tracks.
	properties.contentDescription = Localizer.localize("Play %1\$@", tracks)
}

@Composable
private fun ColumnScope.MediaTrackMenuItems(book: BookFile?, audioController: AudioController, record: BookRecord, library: LibraryController, index: Int, track: MediaTrack, selectedIndex: MutableState<Int?>, playlistItems: MutableState<List<PlaylistItem>?>) {
	// Every track action clears selectedIndex first, then acts on just this one track.
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.playLabel, onClick = {
		setSelectedIndex(selectedIndex, null)
		warnIfNotOnDisk(book, audioController, record, library, index)
	})
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.trackPlayNextLabel, onClick = {
		setSelectedIndex(selectedIndex, null)
		PlaylistItemFiles.playPlaylistItems(library, listOf(toPlaylistItem(track, record)), playNext = true)
	})
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.trackPlayLastLabel, onClick = {
		setSelectedIndex(selectedIndex, null)
		PlaylistItemFiles.playPlaylistItems(library, listOf(toPlaylistItem(track, record)), playNext = false)
	})
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.trackAddToPlaylistLabel, onClick = {
		setSelectedIndex(selectedIndex, null)
		setPlaylistItems(playlistItems, listOf(toPlaylistItem(track, record)))
	})
}

private fun getSelectedIndex(state: MutableState<Int?>): Int? {
	return state.value;
}

private fun setSelectedIndex(state: MutableState<Int?>, index: Int?) {
	state.value = index;
}

private fun getPlaylistItems(state: MutableState<List<PlaylistItem>?>): List<PlaylistItem>? {
	return state.value;
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean {
	return state.value;
}

private fun clearSelectedIndex(state: MutableState<Int?>) {
	setSelectedIndex(state, null)
}

private fun closeMenu(state: MutableState<Boolean>) {
	setMenuOpen(state, false)
}

private fun clearPlaylistItems(state: MutableState<List<PlaylistItem>?>) {
	setPlaylistItems(state, null)
}

private fun openDialog(state: MutableState<Boolean>) {
	writeFlag2(state, true)
}

private fun openMenu(state: MutableState<Boolean>) {
	setMenuOpen(state, true)
}

private fun getCoverBitmap(state: State<ImageBitmap?>): ImageBitmap? {
	return state.value
}

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun setPlaylistItems(state: MutableState<List<PlaylistItem>?>, items: List<PlaylistItem>?) {
	state.value = items
}
