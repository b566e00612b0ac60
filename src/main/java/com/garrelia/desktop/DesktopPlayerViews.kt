/*
 * Draws the desktop playback views in Compose: a player bar, a small round folded player, a
 * full-screen player, the track or chapter list of a book record, and dialogs for playlists and
 * the sleep timer. Each view reads the app state from LocalAppState, takes the current playback
 * object from it, and returns early when there is nothing to show. Open and closed flags for menus
 * and dialogs are MutableState values remembered by a parent and handed to child composables.
 * Those children flip the flags through small setter helpers before they run an action. The bar
 * picks its layout by comparing the available width with the room each candidate from
 * buildPlayerLayoutSpec needs, and covers load on Dispatchers.IO through produceState.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.media.SourceResolver
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.floor
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.mutableIntStateOf
import com.garrelia.core.reader.SleepTimer
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.ui.draw.clip
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind2 as MediaKind
import com.garrelia.core.media.MediaTrack
import com.garrelia.core.media.PlaylistItem
import kotlin.collections.getOrNull
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.model.BookFormat
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.outlined.QueueMusic
import androidx.compose.runtime.State
import com.garrelia.core.media.MediaKind2
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.garrelia.core.media.AudioChapter
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.style.TextAlign
import com.garrelia.core.media.AudioSpot
import com.garrelia.core.media.CastMember
import com.garrelia.core.media.Playlist
import com.garrelia.core.model.BookFile
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.foundation.combinedClickable
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.ListItem
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.ui.semantics.text
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.BoxWithConstraints

/** Formats a number of minutes as localized hours and minutes text. */
fun formatHoursMinutes(totalMinutes: Int): String {
    // Integer division splits the total: 90 gives h = 1 and m = 30, read as one hour and thirty
    // minutes, and 120 gives h = 2 and m = 0.
    val h = totalMinutes / 60
    val m = totalMinutes % 60
    val parts = mutableListOf<String>()
    // Exactly one hour has its own singular text; any other positive count goes through the plural
    // hours pattern.
    if (h > 0) parts.add(if (h == 1) localized("1 hour") else localized("%1$@ hours", h))
    // The minutes part is added when there are minutes or when there are no hours. So 0 still
    // yields a zero-minutes text, while 120 yields the hours alone; the parts are joined with ",
    // ".
    if (m > 0 || h == 0) parts.add(if (m == 1) localized("1 minute") else localized("%1$@ minutes", m))
    return parts.joinToString(", ")
}

/** Format a duration as "45 sec" / "2 min" / "1 h 30 min". */
fun formatDurationSeconds(seconds: Double): String {
    // The test uses the unrounded value, so 44.6 gives "45 sec" and 59.7 gives "60 sec" rather
    // than a minute text.
    if (seconds < 60) return localized("%1$@ sec", Math.round(seconds))
    // Longer values are rounded to whole minutes first. 89 seconds become 1 minute, and 5400
    // seconds become 90, shown as "1 h 30 min". 7200 seconds give "2 h" because a zero minute part
    // is dropped.
    val minutes = Math.round(seconds / 60).toInt()
    val h = minutes / 60
    val m = minutes % 60
    return if (h > 0) {
        if (m > 0) localized("%1$@ h %2$@ min", h, m) else localized("%1$@ h", h)
    } else {
        localized("%1$@ min", m)
    }
}

private fun Float.trimmedString(): String {
    // Whole values print without a fraction, so 2.0 becomes "2"; other values use Float.toString
    // with any trailing zeros removed, so 1.5 stays "1.5".
    return if (this == floor(this)) toInt().toString() else toString().trimEnd('0')
}

/**
 * Calls [action] when a secondary pointer button is pressed; a null action leaves the
 * modifier unchanged.
 */
private fun Modifier.pointerInputIfNotNull(
    action: (() -> Unit)?,
): Modifier = if (action == null) this else pointerInput(action) {
    // The loop lives as long as the pointerInput coroutine, which is keyed on action, so passing a
    // different action restarts it.
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees the event before child elements do, and nothing is consumed,
            // so a normal click still reaches clickable handlers further down.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Only a press with the secondary button fires the action; moves, releases and primary
            // presses are ignored.
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                action()
            }
        }
    }
}

@Composable
private fun backToBook(readerBookID: String?): (() -> Unit)? {
    // Returns a callback to PlaylistItemFiles.playBookFile only when SourceResolver.hasChanged
    // reports a change between the reader's book id and the playing book's id. Otherwise it
    // returns null, which callers take as the sign to hide the back-to-book controls.
    val app = LocalAppState.current
    val playing = PlaylistItemFiles.currentBookAndFile(app)
    val changed = SourceResolver.hasChanged(readerBookID, playing?.first?.id)
    // remember keyed on app hands out the same lambda across recompositions while the app state
    // object stays the same.
    return if (changed) remember(app) { { PlaylistItemFiles.playBookFile(app) } } else null
}

@Composable
private fun PlayingPicture(
    player: PlayerState,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val app = LocalAppState.current
    val settings = app.settingsStore
    val frame = player.frame

    // Video frame takes priority.
    if (player.videoEnabled && frame != null) {
        // The frame always fills with Crop on a black background, whatever contentScale was passed
        // in.
        Image(frame, null, modifier.background(Color.Black),
            contentScale = ContentScale.Crop)
        return
    }

    // getOrNull yields null when trackIndex is out of range, and the cover loader then gets a null
    // track.
    val current = player.tracks.getOrNull(player.trackIndex)
    // More than one track counts as music; the flag is both a produceState key and an input to the
    // cover loader.
    val music = player.tracks.size > 1
    val record: BookRecord? = settings.currentRecord

    // The producer restarts whenever the track file, the music flag, the current title, the record
    // key or the shelf revision changes. The previous bitmap stays on screen until the new load
    // assigns its result.
    val cover = produceState<ImageBitmap?>(
        null,
        current?.file,
        music,
        settings.currentTitle,
        record?.key,
        app.shelfController.revision,
    ) {
        // Loading runs on Dispatchers.IO so file reads and decoding stay off the UI thread; a null
        // result falls back to the icon below.
        value = withContext(Dispatchers.IO) {
            with(CoverImageLoader(settings, music, current, player, app)) { runSuspend() }
        }
    }

    Box(
        modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // Without a cover, the GraphicEq icon sits centred on the tinted background.
        cover.value?.let { bmp ->
            Image(bmp, null, Modifier.fillMaxSize(), contentScale = contentScale)
        } ?: Icon(
            Icons.Outlined.GraphicEq, null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

internal fun selectLayout(
    width: Float, portrait: Boolean, forChapters: Boolean,
    hasMusicControls: Boolean, showPlaylist: Boolean, wideWin: Boolean,
): PlayerLayoutSpec {
    // The last three arguments of each candidate are expanded, showTop and showBottom, going from
    // the largest layout down. The first candidate has all three on, the second is not expanded,
    // and the third keeps only showBottom.
    val candidates = listOf(
        buildPlayerLayoutSpec(portrait, forChapters, wideWin, hasMusicControls, showPlaylist, true,  true,  true),
        buildPlayerLayoutSpec(portrait, forChapters, wideWin, hasMusicControls, showPlaylist, false, true,  true),
        buildPlayerLayoutSpec(portrait, forChapters, wideWin, hasMusicControls, showPlaylist, false, false, true),
    )
    // The first candidate whose needed room fits the width wins, so the list order is the
    // preference. When none fits, the version with all three off is returned, even if it does not
    // fit either.
    return candidates.firstOrNull { it.needed <= width }
        ?: buildPlayerLayoutSpec(portrait, forChapters, wideWin, hasMusicControls, showPlaylist, false, false, false)
}

// Shows the bar for the playing book, keeps the open state of the subtitle and menu
// panels, and loads subtitles when the current track's file changes.
@Composable
fun PlayerBar(readerBookID: String? = null) {
    // The bar shows nothing when there is no current playback, while the controller is saving or
    // stopped, or when neither a record title nor a URL is known.
    val audio = LocalAppState.current.playbackController
    val playback = audio.currentPlayback ?: return
    if (audio.isSaving || audio.isStopped) return
    val title = audio.currentRecord?.title ?: audio.currentUrl ?: return
    // Both flags are remembered without keys, so they survive recompositions but start closed
    // again whenever the bar leaves and re-enters composition. menuOpen drives the action menu and
    // subtitlesOpen drives the subtitles dialog.
    val subtitlesOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }

    // Load subtitles for the current track's file. Keyed on the file so track changes
    // and new sessions refresh them.
    val currentFile = playback.tracks.getOrNull(playback.trackIndex)?.file
        ?.takeIf { playback.videoEnabled }
    // A null file, when video is off or no track exists, changes nothing, so the cache keeps
    // whatever file it last switched to.
    LaunchedEffect(currentFile) {
        if (currentFile != null) audio.subtitleCache.switchFile(currentFile)
    }
    if (subtitlesOpen.value) {
        // Closing the dialog clears the same flag that the bar's film tracks button sets, since
        // PlayerBarBody passes subtitlesOpen on as that button's state.
        SubtitlesDialog(audio.subtitleCache) { subtitlesOpen.value = false }
    }

    // The current track is passed on only when the playlist has more than one file.
    val track = playback.tracks.getOrNull(playback.trackIndex)
        ?.takeIf { playback.tracks.size > 1 }
    // A null result hides the back button and the action menu in the bar.
    val backToBook = backToBook(readerBookID)
    Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 3.dp) {
        // The track, when present, goes in as the listener whose title heads the bar; without it,
        // the title found above is shown.
        PlayerBarBody(backToBook, playback, audio, track, title, menuOpen, subtitlesOpen)

    }
}

@Composable
fun FilmButtons(
    player: PlayerState,
    playback: AudioController,
) {
    // Two local flags: one for the audio-language menu and one for the subtitles dialog.
    var languageExpanded by remember { mutableStateOf(false) }
    var settingsExpanded by remember { mutableStateOf(false) }
    val currentFile = player.tracks.getOrNull(player.trackIndex)?.file
    // Switches the subtitle cache whenever the current track's file changes.
    LaunchedEffect(currentFile) {
        if (currentFile != null) playback.subtitleCache.switchFile(currentFile)
    }
    // The language menu only appears when the player has more than one audio stream to choose
    // from.
    if (player.audioStreams.size > 1) {
        Box {
            TextButton(onClick = { languageExpanded = true }) {
                Text(StringResources.audioLanguage())
            }
            DropdownMenu(
                expanded = languageExpanded,
                onDismissRequest = { languageExpanded = false },
            ) {
                // The entry at selectedStreamIndex is drawn in bold, and the menu closes before
                // selectAudioStream is called with the chosen index.
                player.audioStreams.forEachIndexed { ai, stream ->
                    // Choosing a stream reopens the track with it, at the same place.
                    DropdownMenuItem(
                        text = { Text(stream.name, fontWeight = if (player.selectedStreamIndex == ai) FontWeight.Bold else null) },
                        onClick = {
                            languageExpanded = false
                            player.selectAudioStream(ai)
                        },
                        modifier = Modifier.height(32.dp),
                    )
                }
            }
        }
    }
    TextButton(onClick = { settingsExpanded = true }) { Text(StringResources.subtitles()) }
    // The icon comes from a shared lambda, and the click calls showPictureInPicture with true on
    // the controller.
    IconButton(onClick = { playback.showPictureInPicture(true) }, content = DesktopPlayerComposables.pictureInPictureIconLambda)
    // settingsExpanded opens the subtitles dialog rather than a menu; the dialog's dismiss
    // callback is the only place that clears the flag.
    if (settingsExpanded) {
        SubtitlesDialog(playback.subtitleCache, { settingsExpanded = false })
    }
}

// Button showing the current playback speed; opens a menu to pick another one.
@Composable
private fun SpeedButton(player: PlayerState) {
    // Keyed on player, so a new player object starts with the menu closed.
    var speedExpanded by remember(player) { mutableStateOf(false) }

    Box {
        TextButton(
            onClick = { speedExpanded = true },
            modifier = Modifier.semantics { role = Role.Button },
        ) {
            Text(
                text = describeSpeed(player.speed),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        DropdownMenu(expanded = speedExpanded, onDismissRequest = { speedExpanded = false }) {
            // The entries come from player.speeds; choosing one applies the speed before closing
            // the menu.
            for (speed in player.speeds) {
                DropdownMenuItem(
                    text = { Text(describeSpeed(speed)) },
                    onClick = {
                        player.changeSpeed(speed)
                        speedExpanded = false
                    },

                )
            }
        }
    }
}

/**
 * The sleep button: a dropdown menu for the player's [SleepTimer], and a dialog to pick
 * how long it lasts, prefilled from the saved sleep length.
 */
@Composable
private fun SleepButton(player: PlayerState) {
    val app = LocalAppState.current
    // Both flags are keyed on player, so a new player resets them to closed.
    val menuOpen = remember(player) { mutableStateOf(false) }
    val dialogOpen = remember(player) { mutableStateOf(false) }
    // A null timer means none is running: the button then reads "Sleep" and the menu offers no
    // Turn Off entry.
    val timer = player.sleepTimer()
    Box {
        TextButton(
            onClick = { openMenu(menuOpen) },
            modifier = Modifier.semantics { setSleepDescription(timer, player) },
        ) { sleepButtonContent(timer, player) }
        DropdownMenu(
            expanded = isMenuOpen(menuOpen),
            onDismissRequest = { closeMenu(menuOpen) },
        ) { sleepMenuItems(timer, menuOpen, player, dialogOpen) }
    }
    // isMenuOpen only reads a Boolean state, so it serves the dialog flag as well.
    if (isMenuOpen(dialogOpen)) {
        // The saved length is read from the preferences each time the dialog enters composition.
        val minutes = app.currentPreferences().sleepTimerCustomMinutes
        // keep runs on every step of the buttons and the slider, so the last length chosen is
        // saved even when the dialog is cancelled. start runs only from the OK button.
        SleepLengthDialog(minutes,
            keep = { length -> app.updatePreferences { it.copy(sleepTimerCustomMinutes = length) } },
            dismiss = { dialogOpen.hideDialog() },
            start = { player.startSleepTimer(it) },
        )
    }
}

/**
 * Dialog to pick how long the sleep timer runs, starting from [kept] clamped to
 * [SleepTimer.minuteRange].
 *
 * @param kept the saved sleep length to start from
 * @param keep saves the chosen length
 * @param dismiss closes the dialog
 * @param start starts the sleep timer with the chosen length
 */
@Composable
private fun SleepLengthDialog(
    kept: Int,
    keep: (Int) -> Unit,
    dismiss: () -> Unit,
    start: (Int) -> Unit,
) {
    // remember has no key, so kept is only read when the dialog first appears. A saved value
    // outside SleepTimer.minuteRange is clamped to the nearer end of that range.
    val length = androidx.compose.runtime.remember {
        mutableIntStateOf(kept.coerceIn(SleepTimer.minuteRange))
    }
    // Clicking outside and pressing Cancel both just call dismiss; only the OK button also starts
    // the timer.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            SleepLengthOkButton(dismiss, start, length)
        },
        dismissButton = { SleepLengthCancelButton(dismiss) },
        title = { SleepLengthDialogTitle() },
        text = {
            SleepLengthDialogContent(length, keep)
        },
    )
}

// Compact folded player: a round card with the cover picture, a progress ring and a play/pause button.
@Composable
fun FoldedPlayer(modifier: Modifier = Modifier) {
    // Shown only while the controller is immersive and not stopped. An unknown title falls back to
    // an empty string, which is used only in the accessibility text.
    val audio = LocalAppState.current.audioController
    val playback = audio.currentPlayback ?: return
    if (!audio.immersive || audio.isStopped) return
    val title = audio.currentRecord?.title ?: audio.currentUrl ?: ""
    val buttonAccent = MaterialTheme.colorScheme.primary
    // The ring's background track uses a faded onSurfaceVariant; the played arc and the play
    // button use the primary colour.
    val track = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
    // The 54 dp box holds a 46 dp centred card and a 22 dp play button at its bottom-right corner,
    // so the button overlaps the card's edge.
    Box(modifier = modifier.size(54.dp), contentAlignment = Alignment.TopStart) {
        // Clicking the card calls dismissPanel on the controller; its accessibility text is built
        // from the title with the "Show the Player Bar" pattern.
        Box(
            modifier = Modifier.fillMaxSize().floatingBar(
                "foldedPlayer",
                MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.onSurface, CircleShape,
            ).clickable { audio.dismissPanel() }
                .semantics { setPlayerBarDescription(title, this) },
            contentAlignment = Alignment.Center,
        ) {
            // Cover picture, clipped to a circle…
            PlayingPicture(playback, Modifier.size(46.dp).clip(CircleShape))
            // …with the progress ring drawn on top.
            Canvas(modifier = Modifier.size(46.dp)) {
                // Drawn after the picture, so the ring lies over the clipped cover.
                drawProgressRing(track, buttonAccent, playback, this)
            }
        }
        // Play/pause button on the bottom-right corner.
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).size(22.dp)
                .clip(CircleShape).background(buttonAccent)
                .clickable(enabled = playback.active) { togglePlayback(playback) }
                .semantics { setPlayPauseDescription(playback, this) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (playback.running) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
fun FullPlayer() {
    val controller = LocalAppState.current
    val store = controller.settingsStore
    val playback = store.currentPlayback ?: return
    if (!store.isStopped) return
    // Only offered when the current book and file can be resolved
    val onRevealInReader = PlaylistItemFiles.currentBookAndFile(controller)?.let {
        // remember keyed on store and controller keeps one callback; it hides the full player and
        // then calls PlaylistItemFiles.playBookFile.
        remember(store, controller) { { dismissAndNotify(store, controller) } }
    }
    // The record shown comes from the current track's book when there is one, and from the store's
    // current record otherwise.
    val pt = playback.tracks.getOrNull(playback.trackIndex)
    val record = pt?.book ?: store.currentRecord
    Surface(Modifier.fillMaxSize()) {
        // The private FullPlayer overload draws the content inside the surface.
        FullPlayer(store, onRevealInReader, playback, record, pt)
    }
}

@Composable
fun AddToPlaylistDialog(items: List<PlaylistItem>, dismiss: () -> Unit) {
    val shelf = LocalAppState.current.shelfController
    // Set by the New Playlist button inside the dialog; while it is true, the name dialog is shown
    // over the add dialog.
    val creatingFromAdd = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = dismiss, confirmButton = { TextButtonContent(dismiss) },
        title = { AddToPlaylistTitle(items) },
        text = { AddToPlaylistDialogContent(shelf, items, dismiss, creatingFromAdd) },
    )
    // onDone is remembered on shelf, items and dismiss. submitNewPlaylist always closes the name
    // dialog, and only a non-blank name creates the playlist and closes the add dialog too.
    if (creatingFromAdd.value) NameDialog(
        title = Localizer.localize("New Playlist"), confirm = Localizer.localize("Make"),
        onDone = remember(shelf, items, dismiss) {
            { name ->
                submitNewPlaylist(shelf, items, dismiss, creatingFromAdd, name)
            }
        },
    )
}

/** Builds a PlaylistItem from a track and the book record that owns it. */
fun toPlaylistItem(track: MediaTrack, record: BookRecord): PlaylistItem {
    // A record without media info is treated as an album when the track's display title is built.
    val kind = record.media?.kind ?: MediaKind.album
    // The book key, track file and duration carry over. Artists fall back to the record's authors
    // when the track lists none, and the record title becomes the album.
    return PlaylistItem(
        book = record.key, file = track.file, title = track.displayTitle(kind),
        artists = track.artists.ifEmpty { record.authors },
        album = record.title, duration = track.duration,
    )
}

@Composable
fun MediaTracksSection(record: BookRecord, info: MediaInfo) {
    val library = LocalAppState.current
    val playback = library.playbackController
    // A non-null playlistItems opens the add-to-playlist dialog. selectedIndex holds the one row
    // whose context menu is open, so at most one row menu shows at a time.
    val playlistItems = remember { mutableStateOf<List<PlaylistItem>?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    val tracks = info.sortedTracks
    // An audiobook in one file (an M4B) lists the chapters its marks make, each played from its mark.
    val marks = remember(record) {
        // Only audio-format files that findLocalFile resolves are counted. remember keys on record
        // alone, so a new info for the same record reuses the marks already read.
        val audio = record.files.filter { it.format == BookFormat.audio }.mapNotNull { library.findLocalFile(record, it) }
        // Marks are read only from exactly one local audio file, for an audiobook with a single
        // track. Fewer than two marks give an empty list, so the rows fall back to the plain
        // tracks.
        audio.singleOrNull()?.takeIf { info.kind == MediaKind.audiobook && tracks.size == 1 }
            ?.let { com.garrelia.core.media.ChapterReader.readChapters(it) }?.takeIf { it.size > 1 }.orEmpty()
    }
    // Each mark becomes a copy of the single track, numbered from 1. A mark lasts until the next
    // mark's start, or until the track's duration for the last one. Marks at 0, 1200 and 2500 in a
    // 3600-second track give 1200, 1300 and 1100 seconds. A track without a duration gives rows
    // without one.
    val rows = marks.mapIndexed { i, mark ->
        tracks[0].copy(title = mark.title.orEmpty(), number = i + 1, duration = tracks[0].duration?.let { (marks.getOrNull(i + 1)?.start ?: it) - mark.start })
    }.ifEmpty { tracks }
    // Playback starts from the first audio file, or else the first file of any format. With no
    // files at all, a click plays nothing and shows no notice.
    val firstFile = record.files.firstOrNull { it.format == BookFormat.audio } ?: record.files.firstOrNull()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The header names the rows after the media kind; the when covers all four kinds.
            val title = when (info.kind) {
                MediaKind.album -> Localizer.localize("Tracks")
                MediaKind.audiobook -> Localizer.localize("Chapters")
                MediaKind.series -> Localizer.localize("Episodes")
                MediaKind.movie -> Localizer.localize("Parts")
            }
            Text(text = title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = trackSummary(info, tracks, remember(record) {
                    val audio = record.files.filter { it.format == BookFormat.audio }.mapNotNull { library.findLocalFile(record, it) }
                    com.garrelia.core.media.MediaScanner.countChapters(audio, tracks.size)
                }),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen.value = true }) {
                    Icon(imageVector = Icons.Outlined.MoreVert, contentDescription = null)
                }
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    // The record menu can queue all of the record's items, or put them in
                    // playlistItems, which opens the add dialog below.
                    RecordMenuItems(library = library, record = record, expanded = menuOpen, playlistItems = playlistItems)
                }
            }
        }
        if (info.cast.isNotEmpty()) {
            // At most six cast members are listed, each as a name with the role in brackets when
            // one is given.
            val castText = info.cast.take(6).joinToString(", ", transform = ::formatCastMember)
            Text(
                text = Localizer.localize("Starring %1\$@", castText),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Sections come from the rows, so chapters made from marks are grouped as well. The index
        // in each pair is the row's position in the full list.
        for ((title, groupedTracks) in groupTracks(info, rows)) {
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            for ((index, track) in groupedTracks) {
                val trackTitle = track.displayTitle(info.kind)
                // A chapter row starts track 0 at its mark, so the third mark at 2500 seconds
                // gives AudioSpot(0, 2500.0); a plain row starts its own track at 0.
                val spot = marks.getOrNull(index)?.let { AudioSpot(0, it.start) } ?: AudioSpot(index, 0.0)
                // A row is current only when no URL is playing and the playing record is this one.
                // The playing track index, or the current chapter index for mark rows, must also
                // equal the row's index.
                val isCurrentTrack = playback.currentUrl == null &&
                    playback.currentRecord?.id == record.id &&
                    (if (marks.isEmpty()) playback.currentPlayback?.findTrackIndex() else playback.currentPlayback?.currentChapterIndex) == index
                Box(contentAlignment = Alignment.TopStart) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .pointerInputIfNotNull { selectedIndex.value = index }
                            .onPreviewKeyEvent {
                                // Opens this track's context menu from the keyboard
                                if (AccessibilityHelper.isMenuKeyEvent(it)) {
                                    selectedIndex.value = index
                                    true
                                } else {
                                    false
                                }
                            }
                            .clickable { playTrackAt(spot, firstFile, playback, record,library) }
                            .semantics { setPlayDescription(trackTitle, this) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Box(modifier = Modifier.widthIn(min = 26.dp), contentAlignment = Alignment.CenterEnd) {
                            if (isCurrentTrack) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Outlined.VolumeUp,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            } else {
                                // A track without its own number shows its 1-based position.
                                Text(
                                    text = (track.number ?: (index + 1)).toString(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = trackTitle)
                            trackSubtitle(info.kind, track, record)?.let {
                                Text(
                                    text = it,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // The duration column is left out when the row's duration is unknown.
                        track.duration?.let {
                            Text(
                                text = PlayerState.formatTime(it),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Only the row whose index is selected expands its menu; dismissing clears the
                    // selection for all rows.
                    DropdownMenu(
                        expanded = index == selectedIndex.value,
                        onDismissRequest = { selectedIndex.value = null },
                    ) {
                        MediaTrackMenuItems(
                            book = firstFile,
                            audioController = playback,
                            record = record,
                            library = library,
                            spot = spot,
                            // A chapter's Play Next and Add to Playlist take the whole file.
                            track = if (marks.isEmpty()) track else tracks[0],
                            selectedIndex = selectedIndex,
                            playlistItems = playlistItems,
                        )
                    }
                }
                HorizontalDivider()
            }
        }
    }
    // Closing the add dialog clears playlistItems, which removes the dialog.
    playlistItems.value?.let { playlists ->
        AddToPlaylistDialog(items = playlists, dismiss = { playlistItems.value = null })
    }
}

/** The track count by media kind, plus the total duration when it is known. */
private fun trackSummary(info: MediaInfo, list: List<MediaTrack>, chapters: Int): String {
  // The first part counts by kind: tracks for albums, the passed chapter count for audiobooks,
  // episodes for series, and parts for movies. For movies, a single part also uses the plural
  // pattern.
  val parts = mutableListOf(
    when (info.kind) {
      MediaKind2.album ->
        if (list.size == 1) Localizer.localize("1 track") else Localizer.localize("%1\$@ tracks", list.size)
      MediaKind2.audiobook ->
        if (chapters == 1) Localizer.localize("1 chapter") else Localizer.localize("%1\$@ chapters", chapters)
      MediaKind2.series ->
        if (list.size == 1) Localizer.localize("1 episode") else Localizer.localize("%1\$@ episodes", list.size)
      MediaKind2.movie -> Localizer.localize("%1\$@ parts", list.size)
    }
  )
  // When totalRating is set, it is formatted as seconds and appended, so the result reads like "12
  // tracks · 1 h 5 min".
  info.totalRating?.let { parts.add(formatDurationSeconds(it)) }
  return parts.joinToString(" · ")
}

/** A playlist's cover image, loaded off the UI thread, or a queue icon while there is none. */
@Composable
fun PlaylistCover(id: String, modifier: Modifier) {
  val ctx = LocalAppState.current
  // fileFor gives the cover file for the playlist id; a null file leaves the queue icon in place.
  val file = ctx.shelfController.fileFor(id)
  // The shelf's count() is a produceState key too, so a change in it reloads the cover even when
  // the file is the same.
  val token = ctx.shelfController.count()
  val bitmap = produceState<ImageBitmap?>(null, file, token) {
    // Loading runs on Dispatchers.IO. The previous bitmap stays until the reload assigns its
    // result, and a null file sets it back to null.
    value = file?.let { withContext(Dispatchers.IO) { with(FileImageLoader(it)) { runSuspend() } } }
  }.value
  Box(
    modifier = modifier.clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
    contentAlignment = Alignment.Center,
  ) {
    if (bitmap != null) {
      Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else {
      Icon(Icons.AutoMirrored.Outlined.QueueMusic, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
  }
}

private fun readBitmap(state: State<ImageBitmap?>): ImageBitmap? = state.value

/** Splits the tracks into consecutive sections by their disc or season number. */
private fun groupTracks(info: MediaInfo, list: List<MediaTrack>): List<Pair<String?, List<Pair<Int, MediaTrack>>>> {
  // Each section holds its key, its heading and its indexed tracks.
  val sections = ArrayList<Triple<String, String?, MutableList<Pair<Int, MediaTrack>>>>()
  list.forEachIndexed { i, track ->
    val number = when (info.kind) {
      // Albums and audiobooks group by disc and series by season. Movies have no number, so they
      // always form one section.
      MediaKind2.album, MediaKind2.audiobook -> track.disc
      MediaKind2.series -> track.season
      MediaKind2.movie -> null
    }
    // Tracks without a number share the key "-", so consecutive unnumbered tracks stay together.
    val key = number?.toString() ?: "-"
    val last = sections.lastOrNull()
    // Only neighbours merge: discs 1, 1, 2, 1 make three sections, the last one a second "Disc 1"
    // section.
    if (last != null && last.first == key) last.third.add(i to track)
    else {
      val title =
        if (info.kind == MediaKind2.series) number?.let {
          // Season 0 is headed "Specials"; an unnumbered section gets no heading.
          if (it == 0) Localizer.localize("Specials") else Localizer.localize("Season %1\$@", it)
        } else number?.let { Localizer.localize("Disc %1\$@", it) }
      sections.add(Triple(key, title, mutableListOf(i to track)))
    }
  }
  // A single section is no grouping: it gets no title.
  if (sections.size == 1) return listOf(null to sections[0].third)
  // Several sections keep their headings; an empty track list gives no sections and so an empty
  // result.
  return sections.map { it.second to it.third }
}

/**
 * The secondary line of a track row: for music and audiobooks the artists when they differ from
 * the book's authors, for series the episode's date and summary.
 */
private fun trackSubtitle(kind: MediaKind2, track: MediaTrack, record: BookRecord): String? =
  when (kind) {
    // Artists are hidden when they equal the authors list, which compares order as well as names;
    // an empty artist list is hidden too.
    MediaKind2.album, MediaKind2.audiobook ->
      track.artists.takeIf { it.isNotEmpty() && it != record.authors }?.joinToString(", ")
    // Date and summary are joined with " · ". When both are missing, the empty text becomes null,
    // so no second line is drawn.
    MediaKind2.series ->
      listOfNotNull(track.date, track.summary).joinToString(" · ").ifEmpty { null }
    MediaKind2.movie -> null
  }

private fun openDropdown(state: MutableState<Boolean>) = writeMenuFlag(state, true)

private fun activateSelection(audio: AudioController) = audio.setPlayerVisible(true)

/**
 * The description uses the listener's title when there is one and the fallback otherwise, inside
 * the "Show the Player" pattern.
 */
private fun describePlayerSemantics(
    listener: PlayerState.PlayerStateListener?,
    fallback: String,
    action: (() -> Unit)?,
    semantics: SemanticsPropertyReceiver,
) {
    val name: String = listener?.title ?: fallback
    semantics.contentDescription = Localizer.localize("%1\$@, Show the Player", name)

    // Only with a callback does the element get a "Back to the Book" custom action; the action
    // runs the callback and returns true to report that it was handled.
    action?.let { callback ->
        val label: String = Localizer.localize("Back to the Book")
        semantics.customActions =
            listOf(CustomAccessibilityAction(label = label) {
                callback()
                true
            })
    }
}

private fun closeDropdown(state: MutableState<Boolean>) = writeMenuFlag(state, false)

@Composable
private fun ActionMenuItem(
    backToBook: (() -> Unit)?,
    state: MutableState<Boolean>,
    scope: ColumnScope,
) {
    // The menu closes before the callback runs.
    DropdownMenuItem(
        text = DesktopPlayerComposables.backToBookTextLambda,
        onClick = {
            closeDropdown(state)
            backToBook?.invoke()
        },
        leadingIcon = DesktopPlayerComposables.bookIconLambda,
    )
}

@Composable
private fun PlayPauseIcon(player: PlayerState) = Icon(
    imageVector = if (player.running) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
    contentDescription = if (player.running) Localizer.localize("Pause") else Localizer.localize("Play"),
)

/**
 * Seeks 15 seconds back; skipForward below seeks 30 seconds ahead.
 */
private fun skipBack(player: PlayerState) = player.seekBy(-15.0)

private fun stopPlayback(player: PlayerState) = player.togglePlay()

private fun skipForward(player: PlayerState) = player.seekBy(30.0)

private fun nextTrack(player: PlayerState) = player.nextTrack()

private fun previousTrack(player: PlayerState) = player.previousTrack()

private fun openTrackMenu(state: MutableState<Boolean>) = writeMenuFlag(state, true)

private fun enableFilter(audio: AudioController) = audio.showFilm(true)

private fun enableRepeat(audio: AudioController) = audio.setMinimized(true)

private fun resetFilters(audio: AudioController) = audio.reset()

/**
 * This reader and the three helpers after it only get or set the state's value.
 */
private fun readMenuFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenuFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPanelFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePanelFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showTrackMenu(state: MutableState<Boolean>) = writeMenuFlag(state, true)

private fun hideTrackMenu(state: MutableState<Boolean>) = writeMenuFlag(state, false)

// One entry per track; the selected one gets a trailing icon.
@Composable
private fun TrackMenuItems(player: PlayerState, state: MutableState<Boolean>, scope: ColumnScope) {
    player.tracks.forEachIndexed { index, track ->
        DropdownMenuItem(
            text = { TrackLabel(track) },
            onClick = { selectTrack(player, index, state) },
            trailingIcon = if (player.trackIndex == index) DesktopPlayerComposables.chosenIconLambda else null,
        )
    }
}

@Composable
private fun TrackLabel(track: PlayerState.Track) {
    Text(track.title)
}

private fun selectTrack(player: PlayerState, index: Int, state: MutableState<Boolean>) {
    // The menu closes before the track is selected.
    writeMenuFlag(state, false)
    player.selectTrack(index)
}

private fun openSpeedMenu(state: MutableState<Boolean>) = writePanelFlag(state, true)

private fun switchSettings(audio: AudioController) {
    // The player is hidden before the video is shown.
    audio.setPlayerVisible(false)
    audio.setVideoVisible(true)
}

private fun closeSpeedMenu(state: MutableState<Boolean>) = writePanelFlag(state, false)

private fun describeWithText(text: String, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = text
}

private fun readSpeedValue(state: MutableState<Float?>): Float? = state.value

private fun writeSpeedValue(state: MutableState<Float?>, value: Float?) {
    state.value = value
}

private fun describePosition(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = Localizer.localize("Position")
}

/**
 * While dragging, the fraction is stored as the draft and the player is marked as seeking.
 */
private fun commitSeek(player: PlayerState, state: MutableState<Float?>, value: Float) {
    writeSpeedValue(state, value)
    player.setSeeking(true)
}

// The stored value is a fraction of the duration.
private fun finishSeek(player: PlayerState, state: MutableState<Float?>) {
    // A stored 0.25 with a duration of 2000 seeks to 500. A null draft seeks nowhere, yet the
    // draft is still cleared and seeking ended.
    readSpeedValue(state)?.let { player.seekTo(it * player.duration) }
    writeSpeedValue(state, null)
    player.setSeeking(false)
}

private fun readSpeedMenuFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSpeedMenuFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun openSpeedPanel(state: MutableState<Boolean>) = writeSpeedMenuFlag(state, true)

private fun describeSpeed(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = Localizer.localize("Speed")
}

@Composable
private fun SpeedButtonContent(player: PlayerState, scope: RowScope) {
    Icon(Icons.Outlined.Speed, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    // A speed of 1.5 reads "1.5×" and 2.0 reads "2×".
    Text(player.speed.trimmedString() + "\u00d7")
}

private fun closeSpeedPanel(state: MutableState<Boolean>) = writeSpeedMenuFlag(state, false)

// One entry per available speed; the current one gets a trailing icon.
@Composable
private fun SpeedMenuItems(state: MutableState<Boolean>, player: PlayerState, scope: ColumnScope) {
    for (speed in PlayerState.speedOptions()) {
        DropdownMenuItem(
            text = { SpeedLabel(speed) },
            onClick = { selectSpeed(player, speed, state) },
            trailingIcon = if (speed == player.speed) DesktopPlayerComposables.checkIconLambda else null,
        )
    }
}

@Composable
private fun SpeedLabel(speed: Float) {
    Text(if (speed == 1.0f) Localizer.localize("Normal") else speed.trimmedString() + "\u00d7")
}

private fun selectSpeed(player: PlayerState, value: Float, state: MutableState<Boolean>) {
    // The menu closes before the speed changes.
    writeSpeedMenuFlag(state, false)
    player.changeSpeed(value)
}

private fun readSpeedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSpeedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// These player-view helpers cover the sleep-length dialog with its
// step and slider handlers, plus the track dropdown and its item text.
// Declared elsewhere in the player views:
// fun formatHoursMinutes(minutes: Int): String
// fun readSleepLength(state: MutableIntState): Int
// fun updateSleepLength(onChange: (Int) -> Unit, state: MutableIntState, value: Int)

/** The sleeptimer: pick the length of audio to play. */
@Composable
private fun SleepLengthDialogContent(
    minutes: MutableIntState,
    onChange: (Int) -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            Localizer.localize("Playing stops after this much of it, the sound fading out over the last seconds."),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        // The chosen length, live as the buttons and the slider change it.
        Text(
            formatHoursMinutes(readSleepLength(minutes)),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each press moves the length by five minutes and keeps it inside
            // SleepTimer.minuteRange, so at the lowest allowed value the minus button changes
            // nothing.
            TextButton(onClick = {
                val next = (readSleepLength(minutes) - 5).coerceIn(SleepTimer.minuteRange)
                updateSleepLength(onChange, minutes, next)
            }) { Text("-") }
            // The slider shows the held length as a float. A drag to 47.6 rounds to 50 and one to
            // 42.4 rounds to 40. Both are then clamped to the range before being stored and saved.
            Slider(
                value = readSleepLength(minutes).toFloat(),
                onValueChange = { raw ->
                    // Snap the slider position to whole steps of five.
                    val snapped = Math.round(raw / 5) * 5
                    val next = snapped.coerceIn(SleepTimer.minuteRange)
                    updateSleepLength(onChange, minutes, next)
                },
                valueRange = SleepTimer.minuteRange.first.toFloat()..SleepTimer.minuteRange.last.toFloat(),
                keyStep = 5f,
                modifier = Modifier.width(260.dp).semantics {
                    // Screen readers hear "Length" with the current length written out in hours
                    // and minutes.
                    AccessibilitySemantics.setDescriptions(
                        this,
                        Localizer.localize("Length"),
                        formatHoursMinutes(readSleepLength(minutes)),
                    )
                },
            )
            // The plus button mirrors the minus button and stops at the top of the range.
            TextButton(onClick = {
                val next = (readSleepLength(minutes) + 5).coerceIn(SleepTimer.minuteRange)
                updateSleepLength(onChange, minutes, next)
            }) { Text("+") }
        }
    }
}

/** The items of the tracks menu, one per track of the player. */
@Composable
private fun TracksButtonContent(
    player: AudioPlayer,
    expanded: MutableState<Boolean>,
    scope: androidx.compose.foundation.layout.ColumnScope,
) {
    with(scope) {
        // Each entry reads as the 1-based number, two spaces, then the title. Choosing one closes
        // the menu, then requests that track with playNow set to true.
        player.tracks.forEachIndexed { index, track ->
            DropdownMenuItem(
                text = {
                    // The active track is shown in semi-bold.
                    val isActive = index == player.trackIndex
                    Text("${index + 1}  ${track.title}", fontWeight = if (isActive) FontWeight.SemiBold else null)
                },
                onClick = {
                    expanded.value = false
                    player.requestTrack(index, playNow = true)
                },
                // Only the active track gets a trailing icon.
                trailingIcon = if (index == player.trackIndex) {
                    { Text("\u2713") }
                } else null,
            )
        }
    }
}

// Opens the chapters menu
private fun openChapterMenu(isOpen: MutableState<Boolean>) {
    isOpen.value = true
}

// Closes the chapters menu
private fun closeChapterMenu(isOpen: MutableState<Boolean>) {
    isOpen.value = false
}

// One menu entry per chapter: title on the left, start time on the right
@Composable
private fun ColumnScope.ChapterMenuContent(
    player: AudioPlayer,
    isOpen: MutableState<Boolean>,
) {
    player.chapters.forEachIndexed { index, chapter ->
        DropdownMenuItem(
            text = { ChapterTitleText(chapter, index, player) },
            onClick = { selectChapter(player, chapter, isOpen) },
            trailingIcon = { ChapterDurationText(chapter) },
        )
    }
}

// Chapter title, or a numbered fallback; the current chapter is shown in semi-bold
@Composable
private fun ChapterTitleText(chapter: AudioChapter, index: Int, player: AudioPlayer) {
    // A chapter without a title is named by its 1-based position, so index 2 becomes "Chapter 3".
    val title = chapter.title ?: localized("Chapter %1$@", index + 1)
    // With no current chapter, no entry is bold.
    val currentIndex = player.currentChapterIndex
    Text(
        title,
        fontWeight = if (currentIndex != null && index == currentIndex) FontWeight.SemiBold else null,
    )
}

private fun selectChapter(player: AudioPlayer, chapter: AudioChapter, isOpen: MutableState<Boolean>) {
    // The menu closes before the seek to the chapter's start.
    isOpen.value = false
    player.seekTo(chapter.start)
}

@Composable
private fun ChapterDurationText(chapter: AudioChapter) {
    Text(
        AudioPlayer.formatTime(chapter.start),
        style = MaterialTheme.typography.labelSmall,
    )
}

private fun restorePlayerBar(playback: PlaybackController) {
    playback.setMinimized(false)
}

private fun setPlayerBarDescription(title: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = localized("%1$@, Show the Player Bar", title)
}

// Draws the full track circle and, from the top clockwise, the played part as an arc
private fun drawProgressRing(color: Color, tintColor: Color, player: AudioPlayer, scope: DrawScope) {
    with(scope) {
        // The stroke is 3 dp in pixels, and the radius is cut by half a stroke so the whole ring
        // stays inside the canvas.
        val strokeWidth = 3.dp.toPx()
        drawCircle(
            color = color,
            radius = size.minDimension / 2 - strokeWidth / 2,
            style = Stroke(strokeWidth),
        )
        // The arc starts at the top, at -90 degrees, and sweeps 360 times the progress, so
        // progress 0.25 draws a quarter from twelve to three o'clock. Its bounds are inset by half
        // a stroke to match the circle.
        drawArc(
            color = tintColor,
            startAngle = -90f,
            sweepAngle = 360f * player.progress.toFloat(),
            useCenter = false,
            topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
            size = Size(size.width - strokeWidth, size.height - strokeWidth),
            style = Stroke(strokeWidth, cap = StrokeCap.Round),
        )
    }
}

private fun togglePlayback(player: AudioPlayer) {
    player.togglePlayback()
}

private fun setPlayPauseDescription(player: AudioPlayer, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = if (player.isPlaying) localized("Pause") else localized("Play")
}

private fun dismissAndNotify(playback: PlaybackController, library: LibraryController) {
    // The full player is hidden before PlaylistItemFiles.playBookFile runs.
    playback.setFullPlayerVisible(false)
    PlaylistItemFiles.playBookFile(library)
}

@Composable
private fun FullPlayer(
    controller: PlaybackController,
    onBackToBook: (() -> Unit)?,
    player: AudioPlayer,
    book: BookRecord?,
    track: PlayerState.PlaylistTrack?,
) {
    // A header row sits on top, and a scrolling, centred column takes the rest of the height.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The engines are remembered per controller, so the buttons get the same function
            // objects across recompositions.
            val hide = remember(controller) { HideEngine(controller) }
            IconButton(onClick = hide) { DesktopPlayerComposables.minimizeIconLambda() }
            // A playing URL names the header before the record's title does; with neither, the
            // header stays empty.
            Text(controller.currentUrl ?: controller.currentRecord?.title ?: "", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            if (onBackToBook != null) IconButton(onClick = onBackToBook) { DesktopPlayerComposables.bookIconAltLambda() }
            val resetState = remember(controller) { ResetEngine(controller) }
            TextButton(onClick = resetState) { DesktopPlayerComposables.stopRowLambda(this) }
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With video on, the film takes the artwork's place at a 16:9 ratio, up to 900 dp
            // wide.
            if (player.videoEnabled) {
                val showOverlay = remember(controller) { ShowEngine(controller) }
                FilmPicture(
                    player = player,
                    playback = controller,
                    modifier = Modifier.widthIn(max = 900.dp).fillMaxWidth().aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(10.dp)).clickable(onClick = showOverlay),
                )
            } else {
                // The artwork gets one "Back to the Book" accessibility action when the callback
                // exists, and none otherwise.
                val actions = if (onBackToBook != null) {
                    val label = Localizer.localize("Back to the Book")
                    // The wrapper runs the callback and returns true, the handled result a custom
                    // action reports.
                    val backToBook = remember(onBackToBook) { { run(onBackToBook); true } }
                    listOf(CustomAccessibilityAction(label, backToBook))
                } else {
                    emptyList()
                }
                actionsByKeyboard(actions = actions) {
                    // FullPlayerArtwork runs the same callback on a double-click.
                    FullPlayerArtwork(player, onBackToBook, actions)
                }
            }
            Column(Modifier.widthIn(max = 560.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (book != null) {
                    Text(book.title, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
                    if (book.authors.isNotEmpty()) {
                        Text(book.authors.joinToString(", "), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The track title and its count appear only with several tracks: trackIndex 2 of 5
                // tracks reads "3 of 5".
                if (player.tracks.size > 1 && track != null) {
                    Text(track.title, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleSmall)
                    Text(Localizer.localize("%1\$@ of %2\$@", player.trackIndex + 1, player.tracks.size), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
                // The chapter line shows the marker at the current position, named by its position
                // when it has no title.
                player.findMarkerAt()?.let { index ->
                    val marker = player.markers[index]
                    Text(marker.title ?: Localizer.localize("Chapter %1\$@", index + 1), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            }
            // An error takes the place of the controls; without one, "Opening…" is shown until the
            // player is ready.
            val error = player.errorMessage
            if (error != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(Localizer.localize("Cannot play this file"), style = MaterialTheme.typography.titleSmall)
                    Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                }
            } else if (!player.isReady) {
                Text(Localizer.localize("Opening\u2026"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Column(Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
                    PlaceSlider(player, Modifier.fillMaxWidth())
                    Row(Modifier.fillMaxWidth()) {
                        Text(AudioPlayer.formatTime(player.position), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.weight(1f))
                        // The right label counts down: at 150 of 600 seconds it shows "-" followed
                        // by 450 seconds formatted.
                        Text("-" + AudioPlayer.formatTime(player.duration - player.position), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Previous/next buttons only make sense with several tracks or chapters
                val hasMultipleItems = player.tracks.size > 1 || player.markers.size > 1
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (hasMultipleItems) {
                        val previous = remember(player) { PreviousTrackAction(player) }
                        IconButton(onClick = previous) { DesktopPlayerComposables.previousSizedLambda() }
                    }
                    val seekBack = remember(player) { SkipBackAction(player) }
                    IconButton(onClick = seekBack) { DesktopPlayerComposables.back15SizedLambda() }
                    val togglePlay = remember(player) { TogglePlaybackAction(player) }
                    IconButton(onClick = togglePlay, modifier = Modifier.size(80.dp)) { PlayPauseCircleIcon(player) }
                    val seekAhead = remember(player) { SkipForwardAction(player) }
                    IconButton(onClick = seekAhead) { DesktopPlayerComposables.forward30SizedLambda() }
                    if (hasMultipleItems) {
                        // Enabled while a later track or a chapter after the current position exists
                        val hasNext = player.trackIndex + 1 < player.tracks.size ||
                            player.markers.any { it.start > player.position + 0.5 }
                        // A marker counts as later only when it starts more than half a second
                        // after the position, so at 100.0 a marker at 100.4 does not enable the
                        // button.
                        val next = remember(player) { NextTrackAction(player) }
                        IconButton(onClick = next, enabled = hasNext) { DesktopPlayerComposables.nextSizedLambda() }
                    }
                }
                // Each menu button appears only when its data exists: tracks with several tracks,
                // chapters with any marker, and film controls with video.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    SpeedButton(player)
                    SleepButton(player)
                    if (player.tracks.size > 1) TracksButton(player)
                    if (player.markers.isNotEmpty()) ChaptersButton(player)
                    if (player.videoEnabled) FilmButtons(player, controller)
                }
            }
        }
    }
}

@Composable
private fun PlaylistLabel(playlist: Playlist) = Text(playlist.name)

private fun addToPlaylist(playlists: PlaylistsState, items: List<PlaylistItem>, playlist: Playlist, onDismiss: () -> Unit) {
	// Items are appended before the dialog closes.
	playlists.appendItems(items, playlist.id)
	onDismiss()
}

// Closes the name dialog; a playlist is only created for a non-blank name.
private fun submitNewPlaylist(playlists: PlaylistsState, items: List<PlaylistItem>, onDismiss: () -> Unit, dialogShown: MutableState<Boolean>, name: String?) {
	// The name dialog closes first, whatever the name is.
	setMenuOpen(dialogShown, false)
	if (name != null) {
		if (!name.isBlank()) {
			playlists.createPlaylist(name, items)
			onDismiss()
		}
	}
}

@Composable
private fun ColumnScope.RecordMenuItems(library: LibraryController, record: BookRecord, expanded: MutableState<Boolean>, playlistItems: MutableState<List<PlaylistItem>?>) {
	// Every entry closes the menu before acting; the first two queue all of the record's items,
	// either next or last.
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.playNextLabel, onClick = {
		setMenuOpen(expanded, false)
		PlaylistItemFiles.playPlaylistItems(library, PlaylistItemFiles.buildPlaylistItems(library, record), playNext = true)
	})
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.playLastLabel, onClick = {
		setMenuOpen(expanded, false)
		PlaylistItemFiles.playPlaylistItems(library, PlaylistItemFiles.buildPlaylistItems(library, record), playNext = false)
	})
	// This entry stores the items, which opens the add-to-playlist dialog in MediaTracksSection.
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.addToPlaylistLabel, onClick = {
		setMenuOpen(expanded, false)
		setPlaylistItems(playlistItems, PlaylistItemFiles.buildPlaylistItems(library, record))
	})
}

private fun formatCastMember(member: CastMember): CharSequence {
	val role = member.role
	// A member with a role reads "Name (Role)", else just the name.
	return if (role != null) "${member.name} ($role)" else member.name
}

private fun selectTrackIndex(index: Int, selectedIndex: MutableState<Int?>) {
	setSelectedIndex(selectedIndex, index)
}

/**
 * Same as warnIfNotOnDisk, with the spot passed first.
 */
private fun playTrackAt(spot: AudioSpot, book: BookFile?, audioController: AudioController, record: BookRecord, library: LibraryController) {
	warnIfNotOnDisk(book, audioController, record, library, spot)
}

// Starts playback at the given spot; when a file is given but nothing can be played, shows a notice.
private fun warnIfNotOnDisk(book: BookFile?, audioController: AudioController, record: BookRecord, library: LibraryController, spot: AudioSpot) {
	val file = book
	// A null book skips playback and shows no notice; a null result from play is taken as nothing
	// playable. Playback starts at the track's start, or at a chapter's mark within it.
	if (file != null && audioController.play(record, file, spot) == null) library.setStatusMessage(Localizer.localize("None of it is on this computer yet. Download its books first."))
}

private fun setPlayDescription(tracks: String, properties: SemanticsPropertyReceiver) {
	properties.contentDescription = Localizer.localize("Play %1\$@", tracks)
}

@Composable
private fun ColumnScope.MediaTrackMenuItems(book: BookFile?, audioController: AudioController, record: BookRecord, library: LibraryController, spot: AudioSpot, track: MediaTrack, selectedIndex: MutableState<Int?>, playlistItems: MutableState<List<PlaylistItem>?>) {
	// Every entry clears the selection, which closes this row's menu, before acting; Play starts
	// from the row's spot.
	DropdownMenuItem(text = DesktopPlayerComposables.Instance.playLabel, onClick = {
		setSelectedIndex(selectedIndex, null)
		warnIfNotOnDisk(book, audioController, record, library, spot)
	})
	// The queue and playlist entries wrap the single track in a one-item list through
	// toPlaylistItem.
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
	setMenuOpen(state, true)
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

// Icon button that opens a dropdown listing the chapters of the current media.
@Composable
private fun ChaptersButton(
    player: PlayerState,
) {
    // Keyed on player, so a new player starts with the chapter menu closed.
    val state = remember(player) { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = {openMenu(state)},
            content = DesktopPlayerComposables.instance.chaptersIconLambda
        )

        DropdownMenu(
            expanded = isMenuOpen(state),
            onDismissRequest = {closeMenu(state)},
        ) {
        // ChapterMenuContent gets the same flag, so picking a chapter closes the menu.
        ChapterMenuContent(player, state)
        }
    }
}

// Icon button that opens a dropdown listing the selectable tracks of the current media.
@Composable
private fun TracksButton(
    player: PlayerState,
) {
    // Keyed on player, so a new player starts with the track menu closed.
    val state = remember(player) { mutableStateOf(false) }

    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = {openMenu(state)},
            content = DesktopPlayerComposables.instance.tracksIconLambda
        )

        DropdownMenu(
            expanded = isMenuOpen(state),
            onDismissRequest = {closeMenu(state)}
        ) {
            // TracksButtonContent gets the same flag, so picking a track closes the menu.
            TracksButtonContent(player, state, this)
        }
    }
}

@Composable
private fun playerBar(
    onBack: (() -> Unit)?,
    state: PlayerState,
    audio: AudioController,
    listener: PlayerState.PlayerStateListener?,
    fallbackTitle: String,
    showActionMenu: MutableState<Boolean>,
    showTrackMenu: MutableState<Boolean>,
    layoutScope: BoxWithConstraintsScope,
) {
    // media is true with several tracks or several markers.
    val media = state.tracks.size > 1 || state.markers.size > 1
    // The width is the dp value of the box's max width. Through selectLayout, onBack != null ends
    // up as showStatusRow, media as hasTopContent and videoEnabled as hasBottomContent. The tracks
    // and markers flags become the two extra rows.
    val spec = selectLayout(
        layoutScope.maxWidth.value,
        onBack != null,
        media,
        state.tracks.size > 1,
        state.markers.isNotEmpty(),
        state.videoEnabled,
    )
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Artwork and title, with the action menu anchored to them.
            Box(contentAlignment = Alignment.TopStart) {
                // The title area takes spec.titleWidth dp. A secondary click opens the action menu
                // only when a back callback exists, and a primary click calls
                // setPlayerVisible(true).
                Row(
                    modifier = Modifier
                        .width(spec.titleWidth.dp)
                        .pointerInputIfNotNull(onBack?.let { { showActionMenu.value = true } })
                        .clickable { activateSelection(audio) }
                        .onPreviewKeyEvent(MenuKeyFilter(onBack, showActionMenu))
                        .semantics { describePlayerSemantics(listener, fallbackTitle, onBack, this) },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PlayingPicture(state,
                        Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)),
                    )
                    // Title line, then a subtitle shown in the error colour while there is a status.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            listener?.title ?: fallbackTitle,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            buildTitle(state, audio, fallbackTitle),
                            color = if (state.status != null) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The menu stays closed without a back callback, even if the flag is set.
                DropdownMenu(
                    expanded = showActionMenu.value && onBack != null,
                    onDismissRequest = { showActionMenu.value = false },
                ) { ActionMenuItem(backToBook = onBack, state = showActionMenu, scope = this) }
            }
            onBack?.let { back -> IconButton(onClick = back) { StringResources.backIcon() } }
            IconButton(onClick = { skipBack(state) }) { StringResources.skipBackIcon() }
            IconButton(onClick = { stopPlayback(state) }, enabled = state.active) { PlayPauseIcon(state) }
            IconButton(onClick = { skipForward(state) }) { StringResources.skipForwardIcon() }
            // The step buttons need both the layout's isSteps and more than one track or marker.
            if (spec.isSteps && (state.tracks.size > 1 || state.markers.size > 1)) {
                IconButton(onClick = { state.nextTrack() }) { StringResources.nextIcon() }
                IconButton(onClick = { state.previousTrack() }) { StringResources.previousIcon() }
            }
            // The slider takes the width left over by the fixed buttons.
            PlaceSlider(state, Modifier.weight(1f))
            if (spec.isMenus) {
                SpeedButton(state)
                SleepButton(state)
                if (state.tracks.size > 1) TracksButton(state)
                if (state.markers.isNotEmpty()) ChaptersButton(state)
            }
            // The film buttons need the layout's isFilm and video. The first one sets
            // showTrackMenu, which PlayerBar passes in as its subtitles flag, so it opens the
            // subtitles dialog.
            if (spec.isFilm && state.videoEnabled) {
                IconButton(
                    onClick = { showTrackMenu.value = true },
                ) { StringResources.tracksIcon() }
            }
            if (spec.isFilm && state.videoEnabled) {
                IconButton(onClick = { enableFilter(audio) }) { StringResources.filterIcon() }
            }
            IconButton(onClick = { enableRepeat(audio) }) { StringResources.repeatIcon() }
            IconButton(onClick = { resetFilters(audio) }) { StringResources.resetIcon() }
        }
    }
}

internal fun MutableState<Boolean>.hideDialog() {
    value = false
}

/**
 * The value part is the remaining time at the player's current time, or "Off" without a timer.
 */
internal fun SemanticsPropertyReceiver.setSleepDescription(sleepTimer: SleepTimer?, playerState: PlayerState) {
    val timerTitle = Localizer.localize("Sleep Timer")
    val description = if (sleepTimer != null) {
        Localizer.localize("%1\$@ left", PlayerState.formatTime(sleepTimer.remainingAt(playerState.time)))
            ?: Localizer.localize("Off")
    } else {
        Localizer.localize("Off")
    }
    AccessibilityHelper.setDescriptions(this, timerTitle, description)
}

@Composable
private fun RowScope.sleepButtonContent(sleepTimer: SleepTimer?, playerState: PlayerState) {
    Icon(
        imageVector = Icons.Outlined.Bedtime,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(4.dp))
    // The label shows the remaining time while a timer exists, else "Sleep".
    Text(
        text = sleepTimer
            ?.let { PlayerState.formatTime(it.remainingAt(playerState.time)) }
            ?: Localizer.localize("Sleep"),
    )
}

@Composable
private fun ColumnScope.sleepMenuItems(
    sleepTimer: SleepTimer?,
    menuState: MutableState<Boolean>,
    playerState: PlayerState,
    dialogState: MutableState<Boolean>,
) {
    // Turn Off and its divider appear only while a timer exists.
    if (sleepTimer != null) {
        DropdownMenuItem(
            text = { Text(Localizer.localize("Turn Off")) },
            onClick = {
                menuState.value = false
                playerState.clearPlaybackState()
            },
        )
        HorizontalDivider()
    }
    Text(
        text = Localizer.localize("Stop Playing After"),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
    // One entry per preset length; each closes the menu before passing its minutes to the player.
    SleepTimer.presets.forEach { minutes ->
        DropdownMenuItem(
            text = { Text(formatHoursMinutes(minutes)) },
            onClick = {
                menuState.value = false
                playerState.setPlaybackStateFromIndex(minutes)
            },
        )
    }
    // Custom closes the menu and opens the length dialog.
    DropdownMenuItem(
        text = { Text(Localizer.localize("Custom…")) },
        onClick = {
            menuState.value = false
            dialogState.value = true
        },
    )
    // End of Chapter is offered only when findTargetTime returns a value.
    if (playerState.findTargetTime() != null) {
        DropdownMenuItem(
            text = { Text(Localizer.localize("End of Chapter")) },
            onClick = {
                menuState.value = false
                playerState.applyTimeTarget()
            },
        )
    }
}

/**
 * A function object that sets stopped to false on the controller; FullPlayer's minimize button
 * uses a remembered instance.
 */
internal class HideEngine(val controller: AudioController) : () -> Unit {
    override fun invoke() { controller.stopped = false }
}

/**
 * Calls reset on the controller; the stop button in the full player's header uses it.
 */
internal class ResetEngine(val controller: AudioController) : () -> Unit {
    override fun invoke() { controller.reset() }
}

/**
 * Sets loading to true on the controller; FullPlayer uses it as the film's click handler.
 */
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
    // The artwork is 260 dp with an 8 dp shadow, clipped to the same rounded shape.
    val base = Modifier.size(260.dp).shadow(8.dp, RoundedCornerShape(10.dp))
        .clip(RoundedCornerShape(10.dp))
    // With a callback, a single click does nothing and a double-click runs it, and the custom
    // actions are exposed. Without one, no click handling is added.
    val tap = if (skipForward != null)
        Modifier.combinedClickable(onClick = {}, onDoubleClick = skipForward).semantics {
            // Exposes the given actions to accessibility services.
            customActions = trackActions
        }
    else Modifier
    // Fit shows the whole cover inside the square rather than cropping it.
    PlayingPicture(player, base.then(tap), ContentScale.Fit)
}

/**
 * FullPlayer remembers this function object and its siblings per player for its transport buttons.
 */
internal class PreviousTrackAction(val player: PlayerState) : () -> Unit {
    override fun invoke() { player.previousTrack() }
}

internal class SkipBackAction(val player: PlayerState) : () -> Unit {
    /**
     * Skips 15 seconds back; SkipForwardAction skips 30 seconds ahead.
     */
    override fun invoke() { player.skip(-15.0) }
}

internal class TogglePlaybackAction(val player: PlayerState) : () -> Unit {
    override fun invoke() { player.togglePlayback() }
}

@Composable
private fun PlayPauseCircleIcon(player: PlayerState) {
    val icon: ImageVector = if (player.running) Icons.Outlined.PauseCircle else Icons.Outlined.PlayCircle
    val label: String = if (player.running) localized("Pause") else localized("Play")
    // The 72 dp icon sits inside the 80 dp button, with Pause or Play as its label.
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
    // A single item is named in quotes; several are counted, as in "Add 3 Tracks".
    val title = if (items.size == 1) localized("Add “%1\$@”", items[0].title) else localized("Add %1\$@ Tracks", items.size)
    Text(title)
}

@Composable
private fun AddToPlaylistDialogContent(
    store: PlaylistsState,
    items: List<PlaylistItem>,
    onDismiss: () -> Unit,
    showingNewPlaylist: MutableState<Boolean>,
) {
    // The New Playlist button sits above the existing playlists, and the column scrolls when there
    // are many.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        TextButton(onClick = { openDialog(showingNewPlaylist) }, content = StringResources.newPlaylistButtonContent)
        for (pl in store.playlists()) {
            ListItem(
                headlineContent = { PlaylistLabel(pl) },
                modifier = Modifier.clickable {
                    // Clicking a playlist adds all items to it and then closes the dialog.
                    store.addItems(pl.id, items)
                    onDismiss()
                },
            )
        }
    }
}

@Composable
internal fun BackFifteen(
    description: String,
    size: Dp = 24.dp,
) {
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
        // The label scales with the icon: at 24 dp it gets about 1.9 dp of top padding and a 7.2
        // sp font.
        Text(
            text = "15",
            modifier = Modifier.padding(top = (size.value * 0.08f).dp),
            fontSize = (size.value * 0.3f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

private fun buildTitle(
    player: PlayerState,
    controller: AudioController,
    fallbackName: String,
): String {
    // The status wins over everything else, then "Opening…" is shown until the player is active.
    val status = player.status
    if (status != null) return status
    if (!player.active) return Localizer.localize("Opening…")

    // The clock reads the current time and the duration, joined by " / ".
    val clock =
        PlayerState.formatTime(player.time) + " / " + PlayerState.formatTime(player.duration)
    return when {
        // With several tracks, the URL, or else the fallback name, comes before the clock,
        // separated by " · ".
        player.tracks.size > 1 -> {
            val name = controller.currentUrl ?: fallbackName
            name + " \u00b7 " + clock
        }
        else -> {
            // With one track, the current chapter's title, or its 1-based number, precedes the
            // clock; without a chapter only the clock remains.
            val i = player.findMarkerAt()
            if (i != null) {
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
    // The draft is keyed on player and holds a fraction of the duration while a drag is under way.
    val draft = remember(player) { mutableStateOf<Float?>(null) }
    // While no drag is held, the slider follows timeProgress.
    val shown = draft.value ?: player.timeProgress.toFloat()
    // Drag updates go to commitSeek and the release goes to finishSeek, which seeks once to the
    // draft times the duration.
    Slider(
        value = shown,
        onValueChange = { commitSeek(player, draft, it) },
        modifier =
            modifier.semantics {
                describePosition(this)
            },
        onValueChangeFinished = { finishSeek(player, draft) },
    )
}

// Sizes the player: a fixed chrome, artwork and header, plus 48 per control row and
// 6 of spacing between items; expanded mode adds its own rows and extra height.
private fun buildPlayerLayoutSpec(
    showStatusRow: Boolean,
    hasTopContent: Boolean,
    hasBottomContent: Boolean,
    hasFirstExtraRow: Boolean,
    hasSecondExtraRow: Boolean,
    expanded: Boolean,
    showTop: Boolean,
    showBottom: Boolean
): PlayerLayoutSpec {
    // Expanded layouts use 260 for the artwork and 140 for the header; compact ones use 180 and
    // 96.
    val artworkSize = if (expanded) 260.0f else 180.0f
    val headerHeight = if (expanded) 140.0f else 96.0f
    // Five base rows, plus one for the status row and two each for top and bottom content when
    // shown. In expanded mode, each extra row adds one more.
    val rowCount = 5 + (if (showStatusRow) 1 else 0) +
            (if (showTop && hasTopContent) 2 else 0) +
            (if (showBottom && hasBottomContent) 2 else 0) +
            (if (expanded) (if (hasFirstExtraRow) 1 else 0) + (if (hasSecondExtraRow) 1 else 0) else 0)
    // Items are the two fixed parts plus the rows, and two more when expanded; spacing is counted
    // between items, so one fewer than their number.
    val itemCount = 2 + rowCount + (if (expanded) 2 else 0)
    val extraHeight = if (expanded) 184.0f else 0.0f
    // Compact, with all flags off and both sides shown: 5 rows and 7 items give 28 + 180 + 96 +
    // 240 + 0 + 36 = 580. Expanded with the same flags: 5 rows and 9 items give 28 + 260 + 140 +
    // 240 + 184 + 48 = 900.
    return PlayerLayoutSpec(
        expanded,
        showTop,
        showBottom,
        artworkSize,
        28.0f + artworkSize + headerHeight + rowCount * 48.0f + extraHeight + (itemCount - 1) * 6.0f
    )
}

private fun clearFlag(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun PlayerBarBody(
    onAction: (() -> Unit)?,
    playerState: PlayerState,
    controller: AudioController,
    listener: PlayerState.PlayerStateListener?,

    text: String,
    state: MutableState<Boolean>,
    secondState: MutableState<Boolean>
) {
    // BoxWithConstraints measures the full width, and its scope goes to playerBar so the layout
    // can be chosen from maxWidth.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        playerBar(onAction, playerState, controller, listener, text, state, secondState, this)
    }
}

// ---- The sleep-length dialog's buttons and title, and the length it holds
@Composable
private fun SleepLengthOkButton(dismiss: () -> Unit, start: (Int) -> Unit, length: MutableIntState) {
    // The dialog closes first; the timer then starts with the length shown.
    TextButton(onClick = { dismiss(); start(readSleepLength(length)) }, content = DesktopPlayerComposables.startRowLambda)
}

@Composable
private fun SleepLengthCancelButton(dismiss: () -> Unit) {
    TextButton(onClick = dismiss, content = DesktopPlayerComposables.cancelRowLambda)
}

@Composable
private fun SleepLengthDialogTitle() = DesktopPlayerComposables.sleepTimerTextLambda()

private fun readSleepLength(state: MutableIntState): Int = state.intValue

/** Shows [value] in the dialog and keeps it as the length offered next time. */
private fun updateSleepLength(onChange: (Int) -> Unit, state: MutableIntState, value: Int) {
    state.intValue = value
    onChange(value)
}

/** A speed as the speed button shows it: "Normal" for 1, else the multiplier, as in "1.5×". */
private fun describeSpeed(speed: Float): String =
    if (speed == 1.0f) localized("Normal") else speed.trimmedString() + "\u00d7"

/** The room the player bar's controls take, under the name its layout is worked out by. */
internal typealias PlayerLayoutSpec = PlayerBarRoom
