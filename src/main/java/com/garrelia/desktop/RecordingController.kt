/*
 * Drives audio capture and playback for one book and format, exposing each change as Compose state
 * that the UI reads. A recording gets a fresh id, a recorder writes into the store's audio file
 * for that id, and stopping it saves the recorder's final progress as the duration. Playback keeps
 * one PlayerState at a time for the selected recording, rebuilding it when another recording is
 * chosen or when a playlist ends. While either runs, a coroutine refreshes position every 200 ms
 * and calls onUpdate; starting a recording first stops playback, and starting playback first stops
 * a recording.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.markup.AudioMoment
import com.garrelia.core.markup.RecordingStore
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Per-book audio recording state: recorder, the playback player, the recording list, and a small
 *  timer that ticks the recording/playback position for the UI. */
internal class RecordingController(bookId: String, format: String) {

    private val store = RecordingStore(
        File(AppDirectories.dataDir, "MarkupRecordings"),
        bookId = bookId, format = format,
    )
    /**
     * Reassigned from the store after every add, duration update, rename or delete, so the UI
     * always reads the store's current list.
     */
    var recordings by mutableStateOf(store.recordings)
        private set
    /** Id of the recording currently being captured, or null. */
    var activeId by mutableStateOf<String?>(null)
        private set
    /** The recording loaded into the player. */
    var selectedRecording by mutableStateOf<RecordingStore.Recording?>(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var position by mutableDoubleStateOf(0.0)
        private set
    var volume by mutableFloatStateOf(1f)
        private set

    var statusMessage by mutableStateOf<String?>(null)

    var onUpdate: () -> Unit = {}  // called when the recording or playback position changes

    val hasActiveRecording: Boolean get() = activeId != null
    private var recorder: FileImporter? = null
    @Volatile private var player: PlayerState? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    /** The live recording position as a markup, or null when nothing is recording. */
    fun currentMarkup(): AudioMoment? {
        val id = activeId ?: return null
        val r = recorder ?: return null
        // The moment sits at the recorder's current progress within the active recording.
        return AudioMoment.create(id, r.progress)
    }

    fun startRecording() {
        stopPlayback()
        // One id names both the store entry and its audio file.
        val id = UUID.randomUUID().toString().uppercase()
        store.dir.mkdirs()
        val r = recorderFactory()
        // When the recorder refuses the file, only the status message changes: no entry is added
        // and no recording becomes active.
        if (!r.accept(store.audioFile(id))) {
            statusMessage = Localizer.localize("No microphone could be used.")
            return
        }
        recorder = r
        activeId = id
        val now = System.currentTimeMillis()
        // For example, a medium date with a short time, formatted in the app's locale.
        val name = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT, AppLocale.locale(),
        ).format(Date(now))
        store.addRecording(id, name, RecordingStore.toUnixSeconds(now))
        recordings = store.recordings
        startUpdates()
    }

    fun stopRecording() {
        val r = recorder ?: return
        val id = activeId ?: return
        // Progress is read before cancel, so the saved duration is the length that was captured.
        val dur = r.progress
        r.cancel()
        recorder = null
        activeId = null
        store.updateDuration(id, dur)
        recordings = store.recordings
        stopUpdates()
    }

    fun playRecording(recording: RecordingStore.Recording, from: Double? = null) {
        if (hasActiveRecording) stopRecording()

        if (!store.audioFile(recording).exists()) {
            statusMessage = Localizer.localize("The recording could not be played: %1\$@", store.audioFile(recording).name)
            return
        }

        // A new player is built only for a different recording or when none exists; otherwise the
        // paused player resumes where it stands.
        if (selectedRecording?.id != recording.id || player == null) {
            player?.stopAndJoin()
            load(recording)
        }

        val p = player ?: return
        // Without a start time, playback continues from the player's current position.
        if (from != null) {
            p.seekTo(from.coerceAtLeast(0.0))
            position = from
        }
        p.play()
        isPlaying = true
        startUpdates()
    }

    private fun load(recording: RecordingStore.Recording) {
        val p = PlayerState()
        // Reloading only while player === p keeps a player that was stopped or replaced from
        // bringing itself back.
        p.onPlaylistFinished = { failed ->
            // The player's thread ends with its playlist: a new one, paused at the start, takes
            // its place before the end is shown, so the recording plays again and can be sought.
            if (!failed && player === p) load(selectedRecording ?: recording)
            isPlaying = false
            stopUpdates()
        }
        p.start(listOf(PlayerState.PlaylistTrack(store.audioFile(recording), recording.name)), 0, 0.0)
        p.changeSpeed(volume)
        player = p
        selectedRecording = recording
    }

    fun playMarkup(markup: AudioMoment?): Boolean {
        // A null markup or an unknown recording id returns false and leaves playback untouched.
        val recording = recordings.firstOrNull { it.id == markup?.recording } ?: return false
        playRecording(recording, markup?.at)
        return true
    }

    fun changeVolume(value: Float) {
        volume = value
        player?.changeSpeed(value)
    }

    fun pause() {
        player?.pause()
        isPlaying = false
        stopUpdates()
    }

    fun togglePlayback() {
        val recording = selectedRecording
        if (isPlaying) pause()
        else if (recording != null) playRecording(recording)
        else recordings.lastOrNull()?.let { playRecording(it) }
    }

    fun seekBy(delta: Double) = seekTo(position + delta)

    fun seekTo(value: Double) {
        val p = player ?: return
        // Clamps to the range from zero to the duration, e.g. seekBy(-5) at position 3 lands on 0;
        // a negative duration makes zero the upper bound.
        val clamped = value.coerceIn(0.0, maxOf(duration, 0.0))
        p.seekTo(clamped)
        position = clamped
        onUpdate()
    }

    fun playbackPosition(): AudioMoment? {
        val recording = selectedRecording ?: return null
        player ?: return null
        return AudioMoment(recording = recording.id, at = position)
    }

    fun stopPlayback() {
        player?.stopAndJoin()
        player = null
        selectedRecording = null
        isPlaying = false
        position = 0.0
        stopUpdates()
        onUpdate()
    }

    fun renameRecording(recording: RecordingStore.Recording, title: String) {
        store.renameRecording(recording, title)
        recordings = store.recordings
        // Takes the refreshed copy of the selected recording so its new title shows, and keeps the
        // old object when the id is no longer listed.
        selectedRecording = recordings.firstOrNull { it.id == selectedRecording?.id } ?: selectedRecording
    }

    fun deleteRecording(recording: RecordingStore.Recording) {
        if (selectedRecording?.id == recording.id) stopPlayback()
        store.deleteRecording(recording)
        recordings = store.recordings
    }

    val duration: Double
        get() = recorder?.progress ?: player?.duration?.takeIf { it > 0 } ?: selectedRecording?.duration ?: 0.0

    fun stopAll() { stopRecording(); stopPlayback() }

    private fun startUpdates() {
        // Cancelling first keeps only one ticker running across repeated starts.
        job?.cancel()
        job = scope.launch {
            while (isActive) {
                delay(200)
                // While recording, position tracks the recorder; otherwise it follows the player,
                // and it keeps its last value when neither exists.
                position = recorder?.progress ?: player?.position ?: position
                onUpdate()
            }
        }
    }

    private fun stopUpdates() { job?.cancel(); job = null }

    companion object {
        /** Creates the recorder used for each new recording. */
        private var recorderFactory: () -> FileImporter = { AudioRecorder() }
    }
}
