package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garrelia.core.media.Playlist
import com.garrelia.core.media.PlaylistItem
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.media.PlaybackHelpers
import com.garrelia.core.media.ThumbnailHelper
import com.garrelia.core.media.TrackMatcher
import com.garrelia.desktop.PlaylistItemFiles.buildPlaylistItems
import com.garrelia.desktop.PlaylistItemFiles.chooseCoverFile
import com.garrelia.desktop.PlaylistItemFiles.findTrackFile
import com.garrelia.desktop.PlaylistItemFiles.setCoverFromFile
import com.garrelia.core.media.SourceResolver
import com.garrelia.core.media.M3uPlaylistCodec
import com.garrelia.core.localization.Localizer
import java.awt.FileDialog
import java.io.File
import java.net.URI
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface
import androidx.compose.material3.Text

/** Playlist items and the files they name: finding, playing and covering them. */
object PlaylistItemFiles {

// ---- Resolving playlist items to local files ----------------------------

/** The file name a playlist names for one of a book's files: the last part of
 *  its link's path, or the part after the last "/" when the link can't be read. */
private fun fileNameOf(file: BookFile): String =
    runCatching { File(URI(file.url).path ?: file.url).name }
        .getOrDefault(file.url.substringAfterLast('/'))

/** A book's tracks as playlist items, or its first audio file when it has no
 *  media info; empty when there is nothing to play. The artists fall back to
 *  the book's, the album is the book's title. */
fun buildPlaylistItems(app: AppState, record: BookRecord): List<PlaylistItem> {
    val media = record.media
    if (media != null) {
        // Media tracks are taken in their sorted order, and each one keeps its own file name.
        return media.sortedTracks.map { track ->
            PlaylistItem(
                book = record.key,
                file = track.file,
                title = track.displayTitle(media.kind),
                artists = track.artists.ifEmpty { record.authors },
                album = record.title,
                duration = track.duration,
            )
        }
    }
    // Without media info only the first audio file is offered, even when the book has several.
    val file = record.files.firstOrNull { it.format == BookFormat.audio }
        ?: return emptyList()
    return listOf(
        PlaylistItem(
            book = record.key,
            file = fileNameOf(file),
            title = record.title,
            artists = record.authors,
        ),
    )
}

/** The player's track a playlist item names, resolving the book against the
 *  catalog and the file against the book's files; null while it is not on this
 *  computer (or not in the library any more). */
fun findTrackFile(app: AppState, item: PlaylistItem): PlayerState.PlaylistTrack? {
    val record = app.allBooks.firstOrNull { it.key == item.book } ?: return null
    // Items match a book's files by file name alone; when two of a book's files share a name, the
    // first one wins.
    val file = record.files.firstOrNull { fileNameOf(it) == item.file } ?: return null
    val path = app.findLocalFile(record, file) ?: return null
    return PlayerState.PlaylistTrack(path, item.title, record)
}

/** Play playlist items in order (or shuffled); false when none of their files
 *  are on this computer yet, or when the book playing now blocks it (a message
 *  says so). When something was playing already, a message names what follows. */
fun playPlaylistItems(app: AppState, list: List<PlaylistItem>, playNext: Boolean): Boolean {
    // Each item is paired with its resolved track so its title and album stay at hand; items that
    // are not on this computer are dropped.
    val tracks = list.mapNotNull { item -> findTrackFile(app, item)?.let { item to it } }
    if (tracks.isEmpty()) return false
    val book = app.settingsStore.currentRecord
    if (book != null && app.settingsStore.currentPlayback != null) {
        // Playing is refused only when the book playing now is the audio of the active read-along,
        // so the read-along keeps its sound.
        if (PlaybackHelpers.sameTitle(book.id, app.readAlongCenter.selection.value?.audioRecord?.id)) {
            app.statusMessage =
                PlaybackHelpers.blockedByBookMessage(book.title)
            return false
        }
    }
    // This is read before enqueue, because enqueueing sets a current playback and the answer would
    // then always be true.
    val wasPlaying = app.settingsStore.currentPlayback != null
    val names = tracks.map { (item, _) -> item.title }
    val name = PlaybackHelpers.pickTitle(
        names,
        tracks.first().first.album,
        tracks.first().second.book?.title ?: tracks.first().first.title,
    )
    app.settingsStore.enqueue(
        tracks.map { it.second },
        playNext,
        tracks.first().first.album
            ?: tracks.first().second.book?.title ?: name,
    )
    if (wasPlaying) app.statusMessage = PlaybackHelpers.upNextMessage(name, playNext)
    return true
}

/** Records a setting for one track title in the preferences. */
internal fun storeTrackSetting(app: AppState, title: String, kind: Int, value: Double) {
    app.updatePreferences {
        // A later setting for the same title replaces the earlier one.
        it.copy(playlistPlaces = it.playlistPlaces + (title to listOf(kind.toDouble(), value)))
    }
}

// ---- Cover photos ----------------------------------------------------------

/** Sets a playlist's cover from a picture file; false when the picture can't
 *  be read. */
internal fun setCoverFromFile(app: AppState, file: File, forCollection: String): Boolean {
    // This covers read failures as well as decoding errors, so any failure returns false and the
    // cover stays as it was.
    val data = runCatching { resizeCoverJpeg(file.readBytes()) }.getOrNull()
        ?: return false
    app.playlistsState.setCover(data, forCollection)
    return true
}

/** A picture's bytes scaled to cover size and encoded as a JPEG; null for an
 *  unreadable or empty picture. */
internal fun resizeCoverJpeg(data: ByteArray): ByteArray? {
    val source = runCatching { Image.makeFromEncoded(data) }.getOrNull() ?: return null
    // A zero-sized picture is turned down before a surface of that size is made.
    if (source.width <= 0 || source.height <= 0) return null
    val (width, height) = ThumbnailHelper.scaledSize(source.width, source.height)
    val surface = Surface.makeRasterN32Premul(width, height)
    surface.canvas.drawImageRect(
        source,
        Rect.makeWH(source.width.toFloat(), source.height.toFloat()),
        Rect.makeWH(width.toFloat(), height.toFloat()),
        SamplingMode.MITCHELL,
        null,
        true,
    )
    // The JPEG quality is 85. Encoding can give no data, and then the result is null.
    return surface.makeImageSnapshot()
        .encodeToData(EncodedImageFormat.JPEG, 85)?.bytes
}

/** The user picks a picture for a cover photo. */
fun chooseCoverFile(): File? {
    val dialog = createFileDialog(Localizer.localize("Choose a Cover Photo\u2026"), FileDialog.LOAD)
    dialog.setFilenameFilter(::isImageFile)
    dialog.isVisible = true
    // A cancelled dialog gives no files, and then the result is null.
    return dialog.files?.firstOrNull()
}

// ---- Opening the playing book ----------------------------------------------

/** The book playing now and the format name of its file to open, as the
 *  source resolver pairs them; null when nothing plays. */
fun currentBookAndFile(app: AppState): Pair<BookRecord, String>? {
    val record = app.settingsStore.currentRecord ?: return null
    // A current record without a current playback counts as nothing playing.
    if (app.settingsStore.currentPlayback == null) return null
    val active = app.readAlongCenter.selection.value
    return SourceResolver.resolveSource(
        record,
        active?.let { Triple(it.audioRecord.id, it.textRecord, it.textFile) },
        app.pickBestFile(record),
    )
}

/** Opens the file of the book playing now in the reader, or turns the page
 *  when the reader already shows that book. */
fun playBookFile(app: AppState) {
    val (record, formatName) = currentBookAndFile(app) ?: return
    // A Calibre highlights file with the same format name is skipped, so only the book's real file
    // is opened.
    val file = record.files.firstOrNull { it.formatName == formatName && !it.isCalibreHighlights } ?: return
    // the ids of the books the reader shows now
    val shownIds = app.currentScreen?.books?.map { it.book.id }
        ?: listOfNotNull(app.getCurrentItem()?.book?.id)
    // When the current screen lists no items, the ids come from the single current item; with
    // neither, the list is empty and the transition starts from no book.
    val action =
        if (record.id in shownIds) SourceResolver.TransitionKind.turnToTheWords
        else SourceResolver.transitionBetween(shownIds.firstOrNull(), record.id)
    // The book opens at the words heard, when its audiobook plays along with it.
    val heard = app.readAlongCenter.progress.value?.takeIf { it.bookID == record.id }?.place
    when (action) {
        SourceResolver.TransitionKind.turnToTheWords ->
            app.readAlongCenter.retry()
        SourceResolver.TransitionKind.closeThenOpen -> {
            app.closeSession()
            app.openBook(record, file, heard?.path, heard?.offset)
        }
        SourceResolver.TransitionKind.open ->
            app.openBook(record, file, heard?.path, heard?.offset)
    }
}
}

// ---- Playing a playlist ------------------------------------------------------

/** Plays a playlist from the item at [index] (or shuffled from the start);
 *  false when none of its items are on this computer. */
fun playPlaylistFrom(app: AppState, playlist: Playlist, index: Int, shuffle: Boolean): Boolean {
    // every available item with its place in the playlist
    val resolved = playlist.items.withIndex()
        .mapNotNull { (i, item) -> findTrackFile(app, item)?.let { i to it } }
    if (resolved.isEmpty()) return false
    // the first available item at or after the chosen one, else the first
    val startIndex = resolved.takeWhile { it.first < index }.size
        .let { it % resolved.size }
    val ordered = resolved.map { it.second }
    app.settingsStore.startPlayback(
        list = if (shuffle) ordered.shuffled() else ordered,
        url = playlist.name,
        index = if (shuffle) 0 else startIndex,
        title = playlist.id,
    )
    return true
}

private fun playOrReport(app: AppState, playlist: Playlist, index: Int = 0, shuffle: Boolean = false) {
    if (!playPlaylistFrom(app, playlist, index, shuffle)) {
        app.statusMessage = Localizer.localize("None of it is on this computer yet. Download its books first.")
    }
}

// ---- Playlist import/export (M3U) -----------------------------------------

/** Reads playlist file bytes (UTF-8, or Latin-1 when they are not valid UTF-8),
 *  matches its entries against the library's tracks and adds the matched ones
 *  as a new playlist, named by the file's title or else its file name without
 *  the extension. The result also lists the entries that were not found. */
internal fun importPlaylistBytes(app: AppState, data: ByteArray, fileName: String): PlaylistImport {
    // Decoding as UTF-8 never throws; malformed bytes turn into U+FFFD instead, so finding one
    // means the bytes were not valid UTF-8 and are read again as Latin-1, which accepts any byte.
    // A file that really contains U+FFFD is read as Latin-1 too.
    val text = runCatching { data.toString(Charsets.UTF_8) }.getOrNull()
        ?.takeIf { '\uFFFD' !in it }
        ?: String(data, Charsets.ISO_8859_1)
    val parsed = M3uPlaylistCodec.parse(text)
    val candidates = app.allBooks.flatMap { record ->
        buildPlaylistItems(app, record).map { item ->
            TrackMatcher.Candidate(
                book = item.book,
                file = item.file,
                title = item.title,
                artists = item.artists,
                album = item.album ?: record.title,
                duration = item.duration,
            )
        }
    }
    val matched = TrackMatcher.matchTracks(parsed.entries, candidates)
    // each entry not found by its title and artist, or its path when it has neither
    val missing = matched.missing.map { entry ->
        listOfNotNull(entry.title, entry.artist).joinToString(" - ").ifEmpty { entry.path }
    }
    // Nothing matched means no playlist is made. An empty file gets its own message, otherwise
    // every entry is listed as missing.
    if (matched.items.isEmpty()) {
        return PlaylistImport(
            null,
            missing,
            Localizer.localize("%1\$@: no tracks in it.", fileName).takeIf { parsed.entries.isEmpty() },
        )
    }
    val created = app.playlistsState.createPlaylist(
        parsed.name ?: fileName.substringBeforeLast('.'),
        matched.items,
    )
    return PlaylistImport(created, missing)
}

/** A playlist as M3U: each path is the item's album and file name, the
 *  artists joined into one. */
fun playlistToM3u(playlist: Playlist): String = M3uPlaylistCodec.serialize(
    name = playlist.name,
    entries = playlist.items.map { item ->
        M3uPlaylistCodec.PlaylistEntry(
            path = listOfNotNull(item.album, item.file).joinToString("/"),
            title = item.title,
            artist = listOf(item.artists.joinToString(", ")).firstNotNullOfOrNull { it.ifEmpty { null } },
            duration = item.duration,
        )
    },
)

// ---- Choosers ------------------------------------------------------------

private fun isImageFile(dir: File, name: String): Boolean =
    name.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")

/** The user picks a playlist file (M3U). */
private fun chooseImportFile(): File? {
    val dialog = createFileDialog(Localizer.localize("Import a Playlist"), FileDialog.LOAD)
    dialog.setFilenameFilter(::isPlaylistFile)
    dialog.isVisible = true
    return dialog.files?.firstOrNull()
}

private fun isPlaylistFile(dir: File, name: String): Boolean =
    name.substringAfterLast('.').lowercase() in setOf("m3u", "m3u8")

/** Where the playlist goes, named after it with "/" and ":" replaced. */
private fun chooseExportFile(name: String): File? {
    val dialog = createFileDialog(Localizer.localize("Export the Playlist"), FileDialog.SAVE)
    // The suggested name replaces "/" and ":", which would otherwise be read as path separators.
    dialog.file = name.replace("/", "-").replace(":", "-") + ".m3u8"
    dialog.isVisible = true
    // A null file means the dialog was cancelled.
    val chosen = dialog.file ?: return null
    return File(dialog.directory, chosen)
}

// ---- Small display helpers -------------------------------------------------

/** A track length as the player formats it; null when none. */
private fun formatDuration(seconds: Double?): String? =
    seconds?.let { PlayerState.formatTime(it) }

// ---- Screens -----------------------------------------------------------------

@Composable
fun PlaylistsScreen() {
    val app = LocalAppState.current
    val navigator = LocalActions.current
    val store = app.playlistsState
    var showNewDialog by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(Localizer.localize("Playlists")) {
            TextButton(onClick = {
                val file = chooseImportFile() ?: return@TextButton
                val result = runCatching { importPlaylistBytes(app, file.readBytes(), file.name) }
                    .getOrElse {
                        PlaylistImport(
                            null,
                            emptyList(),
                            Localizer.localize("%1\$@: not a playlist the app can read.", file.name),
                        )
                    }
                app.statusMessage = result.message ?: result.missing.takeIf { it.isNotEmpty() }?.let { missing ->
                    val head = if (missing.size == 1) {
                        Localizer.localize("1 is not in your libraries:")
                    } else {
                        Localizer.localize("%1\$@ are not in your libraries:", missing.size)
                    }
                    // At most five missing entries are listed, on the status line's one line; an
                    // ellipsis stands for the rest.
                    head + " " + missing.take(5).joinToString("; ") + (if (missing.size > 5) "; \u2026" else "")
                }
                result.playlist?.let { navigator.push(DesktopScreen.Playlist(it.id)) }
            }, content = PlaylistLambdas.importPlaylistLabel)
            IconButton(onClick = { showNewDialog = true }, content = PlaylistLambdas.newPlaylistIcon)
        }
        // The list below still composes when empty, but it has no rows.
        if (store.playlists.isEmpty()) {
            EmptyState(
                Localizer.localize("No Playlists Yet"),
                Localizer.localize("A playlist plays tracks of your albums, series, movies and audiobooks in the order you give them. Make one here, or add to one from a track or a book (Add to Playlist\u2026); or import a playlist file (M3U) of another player: its tracks are found among yours."),
            ) {
                Button(onClick = { showNewDialog = true }) {
                    Text(Localizer.localize("New Playlist"))
                }
            }
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            for (playlist in store.playlists) {
                val count = if (playlist.items.size == 1) {
                    Localizer.localize("1 track")
                } else {
                    Localizer.localize("%1\$@ tracks", playlist.items.size)
                }
                ListItem(
                    headlineContent = { Text(playlist.name) },
                    modifier = Modifier.clickable { navigator.push(DesktopScreen.Playlist(playlist.id)) },
                    supportingContent = {
                        Text(listOfNotNull(count, formatDuration(playlist.totalDuration)).joinToString(" \u00b7 "))
                    },
                    leadingContent = { PlaylistCover(playlist.id, Modifier.size(44.dp)) },
                )
                HorizontalDivider()
            }
        }
    }
    if (showNewDialog) {
        NameDialog(Localizer.localize("New Playlist"), Localizer.localize("Make")) { name ->
            showNewDialog = false
            // The dialog closes whatever the answer; a blank or missing name makes no playlist.
            if (!name.isNullOrBlank()) {
                navigator.push(DesktopScreen.Playlist(store.createPlaylist(name).id))
            }
        }
    }
}

@Composable
fun PlaylistScreen(id: String) {
    val app = LocalAppState.current
    val navigator = LocalActions.current
    val store = app.playlistsState
    val playlist = store.playlist(id)
    var renaming by remember { mutableStateOf(false) }
    // A playlist that no longer exists, for example one deleted just now, shows only a header.
    if (playlist == null) {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader(Localizer.localize("Playlist"))
        }
        return
    }
    val hasCover = store.cover(id) != null
    // The chooser lambda is kept across recompositions and made again only when the app or the
    // playlist id changes.
    val chooseCover = remember(app, id) {
        {
            chooseCoverFile()?.let { file ->
                if (!setCoverFromFile(app, file, id)) {
                    app.statusMessage = Localizer.localize("The picture could not be read.")
                }
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(playlist.name) {
            TextButton(onClick = { renaming = true }, content = PlaylistLambdas.renameLabel)
            TextButton(onClick = { chooseCover() }) {
                Text(
                    if (hasCover) Localizer.localize("Choose Another Cover Photo\u2026")
                    else Localizer.localize("Choose a Cover Photo\u2026"),
                )
            }
            if (hasCover) {
                TextButton(onClick = { store.setCover(null, id) }, content = PlaylistLambdas.removeCoverLabel)
            }
            TextButton(onClick = {
                val file = chooseExportFile(playlist.name) ?: return@TextButton
                runCatching { file.writeText(playlistToM3u(playlist)) }
                    .onFailure { app.statusMessage = Localizer.localize("%1\$@ could not be written.", file.name) }
            }, content = PlaylistLambdas.exportLabel)
            IconButton(onClick = {
                store.deletePlaylist(id)
                navigator.removeLastItem()
            }, content = PlaylistLambdas.deletePlaylistIcon)
        }
        if (hasCover) {
            Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
                PlaylistCover(
                    id,
                    Modifier.size(180.dp)
                        .clickable { chooseCover() }
                        .semantics { contentDescription = Localizer.localize("Cover Photo") },
                )
            }
        }
        if (playlist.items.isEmpty()) {
            EmptyState(
                Localizer.localize("Nothing here yet."),
                Localizer.localize("Add to this playlist from the page of an album, series, film or audiobook."),
            ) {}
        } else {
            Row(Modifier.padding(16.dp, 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = { playOrReport(app, playlist) }, content = PlaylistLambdas.playLabel)
                OutlinedButton(onClick = { playOrReport(app, playlist, shuffle = true) }, content = PlaylistLambdas.shuffleLabel)
            }
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            playlist.items.forEachIndexed { index, item ->
                val available = findTrackFile(app, item) != null
                ListItem(
                    headlineContent = {
                        Text(
                            item.title,
                            color = if (available) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    modifier = Modifier.clickable { playOrReport(app, playlist, index) },
                    supportingContent = {
                        Text(
                            listOfNotNull(
                                item.artists.joinToString(", ").ifEmpty { null },
                                item.album,
                                formatDuration(item.duration),
                            ).joinToString(" \u00b7 "),
                        )
                    },
                    trailingContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(
                                onClick = { store.moveItem(index, index - 1, id) },
                                enabled = index > 0,
                                content = PlaylistLambdas.moveUpIcon,
                            )
                            IconButton(
                                onClick = { store.moveItem(index, index + 1, id) },
                                enabled = index < playlist.items.size - 1,
                                content = PlaylistLambdas.moveDownIcon,
                            )
                            IconButton(onClick = { store.removeItem(index, id) }, content = PlaylistLambdas.removeIcon)
                        }
                    },
                )
                HorizontalDivider()
            }
        }
    }
    if (renaming) {
        NameDialog(Localizer.localize("Rename Playlist"), Localizer.localize("Rename"), playlist.name) { name ->
            renaming = false
            // A blank name leaves the playlist's name as it was.
            if (!name.isNullOrBlank()) store.renamePlaylist(id, name)
        }
    }
}

@Composable
fun AddToPlaylistDialog(book: BookRecord, dismiss: () -> Unit) {
    val app = LocalAppState.current
    // The items are built once for each book key, not on every recomposition.
    val items = remember(book.key) { buildPlaylistItems(app, book) }
    AddToPlaylistDialog(items, dismiss)
}
