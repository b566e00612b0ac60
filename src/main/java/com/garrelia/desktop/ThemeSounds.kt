/*
 * Lets a reader attach a background sound to the current reading theme of a book, keep it, play
 * it, and edit it through Compose controls. An imported file is probed with FFmpeg: files without
 * audio are refused, videos are first cut down to audio-only AAC, and the result is copied under a
 * random name into the ReaderBackground folder. A playlist is stored by its id instead. Every edit
 * reads and writes either the light or the dark look through themeForSound and
 * updateThemeSettings. A stored file is deleted once no settings refer to it, and playback goes
 * through the audio session's player, using the book id as the source id.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.PlaybackController
import com.garrelia.core.media.Playlist
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.CustomReadingTheme
import com.garrelia.core.reader.ReadingTheme
import com.garrelia.core.reader.ThemeSound

import java.io.File
import java.util.UUID

import javax.swing.JFileChooser

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_AAC
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.FFmpegFrameRecorder
import androidx.compose.material3.Text

/**
 * Settings keep only the bare file name; every import, lookup, existence check and delete turns it
 * into a path here.
 */
fun soundFileFor(name: String): File =
    File(File(AppDirectories.dataDir, "ReaderBackground"), name)

/**
 * Does all file work on Dispatchers.IO and then stores the sound through applySound. If the file
 * has no audio it throws an IllegalStateException whose localized message the controls show to the
 * user.
 */
suspend fun importSoundFile(
    controller: LibraryController,
    file: File,
    book: BookRecord,
    dark: Boolean,
    playNow: Boolean,
) {
            // The theme is read once, before the I/O, so the generated file name and the theme
            // that gets the sound are the same one.
            val readingTheme: ReadingTheme = BookSettingsUpdater.settingsFor(controller, book).theme
            val name: String = withContext(Dispatchers.IO) {
                // The "x" name only yields the folder; no file by that name is created.
                val dir = soundFileFor("x").parentFile!!
                dir.mkdirs()
                // Probe for audio and video streams; a file that cannot be opened
                // counts as having neither.
                val (hasAudio, hasVideo) = runCatching {
                    val grabber = FFmpegFrameGrabber(file.path)
                    grabber.start()
                    // stop runs in finally, so the grabber is stopped even if the stream queries
                    // throw.
                    try { Pair(grabber.hasAudio(), grabber.hasVideo()) } finally { grabber.stop() }
                }.getOrDefault(Pair(false, false))
                if (!hasAudio) {
                    throw IllegalStateException(Localizer.localize("That file has no sound that can be played."))
                }
                // Eight characters of a random UUID make each import a new name, for example
                // sound-<theme>-3f2a9c1b.m4a, so an import never overwrites a file another theme
                // may still use.
                val id = UUID.randomUUID().toString().take(8)
                if (hasVideo) {
                    // A file with a video stream is first turned into an audio-only
                    // M4A; if that fails the file is copied as it is.
                    val m4a = File(dir, "sound-${readingTheme.name}-$id.m4a")
                    // return@withContext leaves the I/O block with the M4A name and skips the
                    // plain copy below.
                    if (transcodeSound(file, m4a)) return@withContext m4a.name
                    // A failed transcode may leave a partial file, which is removed before falling
                    // back to copying the original.
                    m4a.delete()
                }
                // The extension is kept in lower case, so "Rain.MP3" is stored as .mp3; a file
                // with no extension gets m4a.
                val ext = file.extension.lowercase().ifEmpty { "m4a" }
                val dest = File(dir, "sound-${readingTheme.name}-$id.$ext")
                file.copyTo(dest, overwrite = true)
                dest.name
            }
            // This is read after the import, so the new sound keeps the volume and
            // play-when-reading flag of the sound it replaces; with no earlier sound they are 0.3
            // and true.
            val prev = themeForSound(controller, book, readingTheme, dark).sound
            applySound(
                controller,
                book,
                ThemeSound(
                    file = name,
                    title = file.name,
                    volume = prev?.volume ?: 0.3,
                    playsWhenReading = prev?.playsWhenReading ?: true,
                ),
                readingTheme, dark, playNow,
            )
}

/**
 * Transcode [src] to an audio-only AAC file in an MP4 container at [dst].
 * Returns true when [dst] ends up non-empty; any failure gives false.
 */
private fun transcodeSound(src: File, dst: File): Boolean {
    // runCatching turns any exception from FFmpeg into false; the partial output is left for the
    // caller to delete.
    return runCatching {
        val grabber = FFmpegFrameGrabber(src.path)
        grabber.start()
        try {
            // At least one channel is passed, because the recorder would get 0 when the grabber
            // reports no channel count.
            val recorder = FFmpegFrameRecorder(dst.path, maxOf(grabber.audioChannels, 1)).apply {
                format         = "mp4"
                audioCodec     = AV_CODEC_ID_AAC
                // A sample rate of zero or less falls back to 44100.
                sampleRate     = grabber.sampleRate.takeIf { it > 0 } ?: 44100
                audioBitrate   = 128_000
            }
            recorder.start()
            try {
                // grabSamples gives only audio frames and null at the end of the stream, so the
                // loop copies the whole sound track and drops the video.
                var frame = grabber.grabSamples()
                while (frame != null) { recorder.record(frame); frame = grabber.grabSamples() }
            } finally { recorder.stop(); recorder.release() }
        } finally { grabber.stop() }
        // Success is judged only by the output having some bytes.
        dst.length() > 0
    }.getOrDefault(false)
}

/**
 * Stores a sound that refers to the playlist by id, so nothing is copied. Volume and flag carry
 * over the same way they do in importSoundFile.
 */
fun playPlaylistSound(
    controller: LibraryController,
    playlist: Playlist,
    book: BookRecord,
    dark: Boolean,
    playNow: Boolean,
) {
            val readingTheme: ReadingTheme = BookSettingsUpdater.settingsFor(controller, book).theme
            val prev = themeForSound(controller, book, readingTheme, dark).sound
            applySound(
                controller,
                book,
                ThemeSound(
                    playlist = playlist.id,
                    title = playlist.name,
                    volume = prev?.volume ?: 0.3,
                    playsWhenReading = prev?.playsWhenReading ?: true,
                ),
                readingTheme, dark, playNow,
            )
}

private fun themeForSound(
    controller: LibraryController,
    book: BookRecord,
    readingTheme: ReadingTheme,
    dark: Boolean,
): CustomReadingTheme {
            val settings = BookSettingsUpdater.settingsFor(controller, book)
            // In dark mode this is the theme's own dark look, or the dark default when the theme
            // has none. Otherwise it is the effective look.
            return if (dark) settings.darkLook(readingTheme) ?: settings.darkDefault(readingTheme) else settings.effectiveLook(readingTheme)
}

private fun applySound(
    controller: LibraryController,
    book: BookRecord,
    sound: ThemeSound,
    readingTheme: ReadingTheme,
    dark: Boolean,
    playNow: Boolean,
) {
    // The old file name is read before the update, and the file is deleted after it, so
    // deleteSoundFile no longer finds this theme referring to the old name.
    val previous = themeForSound(controller, book, readingTheme, dark).sound?.file
    updateThemeSettings(controller, book, readingTheme, dark) { it.copy(sound = sound.coerceVolume()) }
    // Re-applying the same file name keeps the file. A switch to a playlist has a null file, so
    // the old file is offered for deletion.
    if (previous != null && previous != sound.file) deleteSoundFile(controller, previous)
    // playNow decides whether the new sound starts at once.
    if (playNow) controller.audioSession().player().loadAndPlay(sound, soundFilesOf(controller, sound))
}

/** Deletes the stored sound file unless some reading settings still refer to it. */
fun deleteSoundFile(controller: LibraryController, name: String) {
    // Any settings of any book or theme naming the file keep it, so shared files survive until
    // their last user lets go.
    val referenced = BookSettingsUpdater.allSettings(controller).any { it.hasSound(name) }
    if (!referenced) soundFileFor(name).delete()
}

fun clearSound(
    controller: LibraryController,
    book: BookRecord,
    dark: Boolean,
    playNow: Boolean,
) {
            val settings = BookSettingsUpdater.settingsFor(controller, book)
            val readingTheme = settings.theme
            // In dark mode, a theme with no dark look of its own is left untouched, so nothing is
            // written for a look that does not exist.
            if (dark && !settings.hasDarkLook(readingTheme)) return
            val previous = themeForSound(controller, book, readingTheme, dark).sound?.file
            updateThemeSettings(controller, book, readingTheme, dark) { it.copy(sound = null) }
            // As in applySound, the delete comes after the update, so this theme's reference is
            // already gone.
            if (previous != null) deleteSoundFile(controller, previous)
            if (playNow) controller.audioSession().player().reset()
}

fun setSoundVolume(
    controller: LibraryController,
    book: BookRecord,
    volume: Double,
    dark: Boolean,
    playNow: Boolean,
) {
            // The stored volume is clamped to 0.0 to 1.0, so -0.2 is stored as 0.0.
            updateSoundTheme(controller, book, dark) { it.copy(volume = volume.coerceIn(0.0, 1.0)) }
            if (playNow) controller.audioSession().player().setVolume(volume)
}

fun setPlayWhenReading(
    controller: LibraryController,
    book: BookRecord,
    plays: Boolean,
    dark: Boolean,
) {
            // Only the flag is stored; the player is not told.
            updateSoundTheme(controller, book, dark) { it.copy(playsWhenReading = plays) }
}

private fun updateSoundTheme(
    controller: LibraryController,
    book: BookRecord,
    dark: Boolean,
    transform: (ThemeSound) -> ThemeSound,
) {
            val settings = BookSettingsUpdater.settingsFor(controller, book)
            val readingTheme = settings.theme
            // Returns early in two cases: dark mode with no dark look, or a look with no sound.
            // Edits therefore never create a sound, and the transform only ever sees an existing
            // one.
            if (dark && !settings.hasDarkLook(readingTheme)) return
            if (themeForSound(controller, book, readingTheme, dark).sound == null) return
            updateThemeSettings(controller, book, readingTheme, dark) { themeInSet ->
                themeInSet.sound?.let { themeInSet.copy(sound = transform(it).coerceVolume()) } ?: themeInSet
            }
}

/**
 * Resolves through effective settings, so this is the sound the reader actually hears for the
 * given dark state.
 */
fun soundOfBook(controller: LibraryController, book: BookRecord, dark: Boolean): ThemeSound? =
    BookSettingsUpdater.effectiveSettings(controller, book).activeTheme(dark).sound

fun isSoundActive(controller: LibraryController, book: BookRecord, editingDark: Boolean, readerDark: Boolean): Boolean {
            // When the player has no source, any look counts as active.
            val playing = controller.audioSession().player().sourceId ?: return true
            // Otherwise the player must be on this book, and the look being edited must be the one
            // the reader shows. Editing the dark look while the reader shows light gives false, so
            // the edit is not heard live.
            return playing == book.id && editingDark == BookSettingsUpdater.effectiveSettings(controller, book).isDarkThemeActive(readerDark)
}

fun refreshSound(controller: LibraryController, dark: Boolean) {
    // Only the session's current book is refreshed, and only while the player is still on it.
    val book = controller.audioSession().currentBook() ?: return
    if (book.id != controller.audioSession().player().sourceId) return
    val resolved = soundOfBook(controller, book, dark)
    val current = controller.audioSession().player().sound
    // If the resolved sound is the same source as the loaded one, only the volume changes and
    // playback keeps its place.
    if (current != null && resolved != null && resolved.isSameSource(current)) {
        controller.audioSession().player().setVolume(resolved.volume)
        return
    }
    // Both empty means there is nothing to load or stop.
    if (current == null && resolved == null) return
    applySoundNow(controller, book, resolved)
}

/**
 * A file sound yields its one stored file, or nothing if it is gone. A playlist sound yields only
 * the track files that exist, and a missing playlist yields none. The file is checked first.
 */
fun soundFilesOf(controller: LibraryController, sound: ThemeSound): List<File> {
    sound.file?.let { file ->
        val media = soundFileFor(file)
        return listOfNotNull(if (media.exists()) media else null)
    }
    sound.playlist?.let { playlistId ->
        val playlist = controller.playlistStore().findPlaylist(playlistId) ?: return emptyList()
        return playlist.items.mapNotNull { item -> PlaylistItemFiles.findTrackFile(controller, item)?.file?.takeIf { it.exists() } }
    }
    return emptyList()
}

/** Hands a sound and its files to the player under the given source id. */
fun playSoundFile(controller: LibraryController, sourceId: String, sound: ThemeSound?) {
    // A null sound is loaded with an empty file list.
    controller.audioSession().player().loadSource(sourceId, sound, sound?.let { soundFilesOf(controller, it) } ?: emptyList())
}

fun applySoundNow(
    controller: LibraryController,
    book: BookRecord,
    sound: ThemeSound?,
) {
    // The session's book is set before loading, so refreshSound later treats this book as current.
    controller.audioSession().book = book
    playSoundFile(controller, book.id, sound)
}

fun playBookSoundNow(
    controller: LibraryController,
    book: BookRecord,
    sound: ThemeSound?,
) {
    controller.audioSession().book = book
    // Same as applySoundNow but goes through updateSource instead of loadSource.
    controller.audioSession().player().updateSource(book.id, sound, sound?.let { soundFilesOf(controller, it) } ?: emptyList())
}

fun setPlaybackSource(controller: LibraryController, sourceId: String) {
    // Passes the source id to the player's stopSource.
    controller.audioSession().player().stopSource(sourceId)
}

@Composable
fun ThemeSoundOfBook(
    book: BookRecord,
    heard: Boolean,
) {
            val controller = LocalAppState.current
            val readerDark = BookSettingsUpdater.rememberReaderDark()
            val sound = soundOfBook(controller, book, readerDark)
            val settings = BookSettingsUpdater.effectiveSettings(controller, book)
            val darkActive = settings.isDarkThemeActive(readerDark)
            // Keyed on the book id, so each book starts again with a full load.
            var started by remember(book.id) { mutableStateOf(false) }
            // A change to the theme, dark state, file, playlist, volume or heard restarts the
            // effect. A change to playsWhenReading alone does not.
            LaunchedEffect(book.id, settings.theme, darkActive, sound?.file, sound?.playlist, sound?.volume, heard) {
                // While not heard nothing loads, and started stays as it was.
                if (!heard) return@LaunchedEffect
                // The first heard run, or a run after the player switched to another source, loads
                // afresh. Later runs only update the source in place.
                if (started && controller.audioSession().player().sourceId == book.id) playBookSoundNow(controller, book, sound)
                else { started = true; applySoundNow(controller, book, sound) }
            }
            // When the book changes or the view leaves, the player is asked to stop this book's
            // source.
            DisposableEffect(book.id) { onDispose { setPlaybackSource(controller, book.id) } }
}

fun startPlayback(
    controller: LibraryController,
    sound: ThemeSound,
) { controller.audioSession().player().loadAndPlay(sound, soundFilesOf(controller, sound)) }

private fun chooseSoundFile(): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = Localizer.localize("A Sound from Files\u2026")
    }
    // Returns null when the dialog is cancelled or closed; the dialog has no parent window.
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

@Composable
fun ThemeSoundControls(
    book: BookRecord,
    editingDark: Boolean = false,
) {
            val controller = LocalAppState.current
            val player = controller.audioSession().player()
            controller.audioSession().observeChanges()
            val settings = BookSettingsUpdater.settingsFor(controller, book)
            // The shown sound comes from the look being edited, which may differ from the look the
            // reader is using.
            val sound = settings.effectiveLook(settings.theme, editingDark).sound
            val readerDark = BookSettingsUpdater.rememberReaderDark()
            // The coroutine, the dispose callback and the dark-change effect read the current
            // reader dark state through this, not a value captured earlier.
            val readerDarkState = rememberUpdatedState(readerDark)
            val latestReaderDark by readerDarkState
            val isActive = isSoundActive(controller, book, editingDark, readerDark)
            val isLoaded = sound != null && sound.isSameSource(player.sound)
            // Previewing means this look's sound is loaded in the player but is neither the active
            // look nor the sound the reader would play, for example a dark-look sound started
            // while reading in light.
            val isPreviewing = isLoaded && !isActive && sound?.isSameSource(soundOfBook(controller, book, readerDark)) != true
            val scope = rememberCoroutineScope()
            // Holds the last import error; null hides it.
            var text by remember { mutableStateOf<String?>(null) }
            var menuOpen by remember { mutableStateOf(false) }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(Localizer.localize("Sound"), style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        OutlinedButton(onClick = {
                            menuOpen = true
                        }, content = ThemeSoundLambdas.playlistPlaceholder)
                        DropdownMenu(menuOpen, { menuOpen = false }) {
                            val items = controller.playlistStore().playlists()
                            if (items.isEmpty()) {
                                // A disabled item tells the user there are no playlists instead of
                                // showing an empty menu.
                                DropdownMenuItem(text = ThemeSoundLambdas.noPlaylistsMessage, onClick = { }, enabled = false)
                            }
                            items.forEach { playlist ->
                                DropdownMenuItem(text = { Text(playlist.name) }, onClick = {
                                    menuOpen = false
                                    playPlaylistSound(controller, playlist, book, editingDark, isActive)
                                })
                            }
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    OutlinedButton(onClick = {
                        chooseSoundFile()?.let { file ->
                            text = null
                            scope.launch {
                                try {
                                    // Whether to play is worked out after the import starts, using
                                    // the latest reader dark state.
                                    importSoundFile(controller, file, book, editingDark, isSoundActive(controller, book, editingDark, latestReaderDark))
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown so a cancelled scope is not shown
                                    // as an import error.
                                    throw e
                                } catch (e: Exception) {
                                    // An exception with no message leaves text null, so no error
                                    // line appears.
                                    text = e.message
                                }
                            }
                        }
                    }, content = ThemeSoundLambdas.fromFiles)
                }
                if (sound != null) {
                    Text(sound.title, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Shown when the file or every playlist track is missing locally.
                    if (soundFilesOf(controller, sound).isEmpty()) Text(Localizer.localize("None of it is on this computer."), style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        val playing = isLoaded && player.isPlaying
                        // Pauses if playing, loads if this sound is not in the player, and resumes
                        // otherwise.
                        TextButton(onClick = {
                            if (playing) player.pause()
                            else if (!isLoaded) startPlayback(controller, sound)
                            else player.resume()
                        }) { Text(if (playing) Localizer.localize("Pause") else Localizer.localize("Play")) }
                        TextButton(
                            onClick = { player.stop() },
                            enabled = isLoaded && player.state != PlaybackController.PlaybackState.stopped,
                            content = ThemeSoundLambdas.stopButton,
                        )
                        // Loads the sound if needed; otherwise restarts the loaded sound.
                        TextButton(onClick = {
                            if (!isLoaded) startPlayback(controller, sound) else player.playFromStart()
                        }, content = ThemeSoundLambdas.fromBeginning)
                    }
                    // The volume is shown as a rounded percent, so 0.35 is shown as 35%.
                    Text(Localizer.localize("Sound Volume: %1\$@%", Math.round(sound.volume * 100)))
                    // With 19 steps the slider stops at 21 values, 0.05 apart, from 0 to 1.
                    Slider(
                        value = sound.volume.toFloat(),
                        onValueChange = { value ->
                            setSoundVolume(controller, book, value.toDouble(), editingDark, isActive || isPreviewing)
                        },
                        modifier = Modifier.semantics {
                            AccessibilityHelper.setDescriptions(
                                this,
                                Localizer.localize("Sound Volume"),
                                Localizer.localize("%1\$@%", Math.round(sound.volume * 100)),
                            )
                        },
                        valueRange = 0f..1f,
                        steps = 19,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(Localizer.localize("Play When Reading"), Modifier.weight(1f))
                        Switch(sound.playsWhenReading, { checked ->
                            setPlayWhenReading(controller, book, checked, editingDark)
                        })
                    }
                    // When the cleared look was not the active one, refreshSound lets the player
                    // go back to the reader's own sound, ending any preview.
                    TextButton(onClick = {
                        clearSound(controller, book, editingDark, isActive)
                        if (!isActive) refreshSound(controller, readerDark)
                    }, content = ThemeSoundLambdas.removeSoundButton)
                } else {
                    Text(Localizer.localize("Choose a sound file (or a film: its sound) or a playlist: it plays over and over behind the words, at a volume of its own, with what else plays."), style = MaterialTheme.typography.bodySmall)
                }
                // The state is copied to a local so it can be smart-cast for the null check.
                val s = text
                if (s != null) Text(s, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                val status = player.errorMessage
                // A player error is shown only when it belongs to the source of this sound.
                if (status != null && sound?.isSameSource(player.sound) == true) Text(status, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            DisposableEffect(Unit) {
                // On leaving the controls, the player goes back to the sound the reader actually
                // uses, which ends any preview; a player left with no sound is let go.
                PlayerDisposable(player, controller, readerDarkState)
            }
            // Starts equal to editingDark, so the first run of the effect does nothing.
            var previousDark by remember { mutableStateOf(editingDark) }
            LaunchedEffect(editingDark) {
                if (editingDark != previousDark) {
                    previousDark = editingDark
                    // Switching between the light and dark look being edited re-resolves what the
                    // reader should hear.
                    refreshSound(controller, latestReaderDark)
                }
            }
}
