/*
 * Runs one background thread that decodes the current playlist track with FFmpegFrameGrabber,
 * writes 16-bit stereo 44100 Hz samples to a javax.sound line, and can turn video frames into
 * Compose bitmaps. Callers never touch the decoder. They set request fields under the padlock
 * monitor and notify, and playFile takes them up between frames. start launches runLoop, which
 * calls playFile once per track until it returns false, and stopAndJoin ends the thread. Chapter,
 * repeat and sleep-timer decisions are delegated to ChapterNavigation and SleepTimer, fed with
 * chapter start times. The members at the end expose the same state and actions under other names.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.AudioInfo as AudioFileInfo
import com.garrelia.core.media.TrackLabels as AudioTrackNames
import com.garrelia.core.media.AudioChapter as ChapterMarker
import com.garrelia.core.media.SeekPlanner as ChapterNavigation
import com.garrelia.core.media.ChapterReader
import com.garrelia.core.media.ListeningChoices
import com.garrelia.core.media.PlaybackHelpers as PlaylistQueue
import com.garrelia.core.media.PlaybackRepeat as RepeatMode
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.SleepTimer
import org.bytedeco.ffmpeg.avformat.AVFormatContext
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameFilter
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Frame
import org.bytedeco.javacv.FrameGrabber
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import java.util.Locale
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/**
 * Plays a playlist of media files through FFmpegFrameGrabber, writing sound to a
 * javax.sound line and publishing playback state for Compose.
 */
class PlayerState {
    companion object {
        init {
            // runCatching swallows any Throwable from this native call, so the companion still
            // initializes if it fails.
            runCatching { avutil.av_log_set_level(avutil.AV_LOG_ERROR) }
        }

        /**
         * The rates offered to the UI; changeSpeed itself accepts any value.
         */
        val speedSteps = listOf(0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

        fun speedOptions(): List<Float> = speedSteps

        /**
         * Rounds to whole seconds and shows hours only from one hour up: 59.6 gives "1:00", 3725
         * gives "1:02:05". NaN, infinite or negative input gives "0:00".
         */
        fun formatTime(seconds: Double): String {
            if (!seconds.isFinite() || seconds < 0) return "0:00"
            val total = Math.round(seconds).toInt()
            val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
            return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) else String.format(Locale.ROOT, "%d:%02d", m, s)
        }

        /**
         * Keeps only the first line of the message, or the exception's simple class name if there
         * is none, and picks the template with or without the file name.
         */
        fun formatErrorMessage(file: File?, e: Throwable): String {
            val reason = e.message?.substringBefore('\n') ?: e.javaClass.simpleName
            return if (file == null) Localizer.localize("This file could not be played: %1\$@", reason)
            else Localizer.localize("%1\$@ could not be played: %2\$@.", file.name, reason)
        }

        /**
         * The defaults of 44100 Hz and two channels match the line format in openAudioLine and the
         * fixed 44100 in the playback clock. The audio stream is set only when one is given;
         * otherwise the grabber chooses. start() throws if the input cannot be opened.
         */
        fun openGrabber(path: String, stream: Int?, sampleRate: Int = 44100, channels: Int = 2): FFmpegFrameGrabber {
            val g = FFmpegFrameGrabber(path)
            g.sampleMode = FrameGrabber.SampleMode.SHORT
            g.audioChannels = channels
            g.sampleRate = sampleRate
            g.pixelFormat = 28 // packed BGRA, matching the Skia raster
            if (stream != null) g.audioStream = stream
            g.start()
            return g
        }

        /**
         * Same setup as openGrabber, but always from the file path, with the stream left to the
         * grabber.
         */
        fun openFileGrabber(file: File, sampleRate: Int, channels: Int): FFmpegFrameGrabber {
            val g = FFmpegFrameGrabber(file.path)
            g.sampleMode = FrameGrabber.SampleMode.SHORT
            g.audioChannels = channels
            g.sampleRate = sampleRate
            g.pixelFormat = 28 // packed BGRA, matching the Skia raster
            g.start()
            return g
        }

        /**
         * Prefers the duration from the audio header probe and falls through when it returns null.
         * Otherwise it opens a grabber only to read lengthInTime, which is in microseconds. Any
         * failure gives 0.0.
         */
        fun getDurationSeconds(file: File): Double {
            if (AudioFileInfo.isAudioFile(file)) AudioFileInfo.probe(file)?.let { return it.duration }
            return try {
                val g = FFmpegFrameGrabber(file.path)
                g.start(); val d = g.lengthInTime / 1_000_000.0; g.stop()
                d
            } catch (_: Throwable) { 0.0 }
        }
    }

    /**
     * stream is the FFmpeg stream number and name is the label shown for it.
     */
    data class Sound(val stream: Int, val name: String)
    /**
     * A non-null address is opened instead of the file and makes the track a stream, with no
     * chapters and no header probe. added marks copies made by appendTracks.
     */
    data class Track(val file: File, val title: String, val book: BookRecord? = null, val added: Boolean = false, val address: String? = null)

    /** The track under the name the playlists and controllers use. */
    typealias PlaylistTrack = Track

    /** The playing track as the player bar describes it. */
    typealias PlayerStateListener = Track


    // ── Observable state ──
    var isActive by mutableStateOf(false); private set
    /**
     * True only while the loop is feeding frames. It is false while paused, while waiting at the
     * playlist end and after the thread ends.
     */
    var isRunning by mutableStateOf(false); private set
    var isVideoEnabled by mutableStateOf(false); private set
    var status by mutableStateOf<String?>(null); private set
    var tracks by mutableStateOf<List<Track>>(emptyList())
    /**
     * Read by the player thread to choose the track to open. The thread also writes it when it
     * changes track.
     */
    var trackIndex by mutableIntStateOf(0); private set
    /**
     * In seconds. Seeks are clamped to 0.05 s before it, and it is 0 while unknown.
     */
    var duration by mutableDoubleStateOf(0.0)
    var currentFrame by mutableStateOf<ImageBitmap?>(null); private set

    // Speed
    var speed by mutableFloatStateOf(1.0f); private set

    // Time
    @Volatile var position: Double = 0.0; private set
    /**
     * The published copy of position. The loop updates it about every 200 ms, and seeks update it
     * at once; neither happens while the timeline is dragged.
     */
    var time by mutableDoubleStateOf(0.0); private set
    /**
     * While true, the loop writes neither position nor time, so the slider keeps the user's value.
     */
    var isDraggingTimeline = false

    // Tracks
    var audioStreams by mutableStateOf<List<Sound>>(emptyList()); private set
    /**
     * An index into audioStreams, not an FFmpeg stream number.
     */
    var selectedStreamIndex by mutableStateOf<Int?>(null); private set
    /**
     * A pair of track index and FFmpeg stream number. playFile uses it only when the track being
     * opened has that index.
     */
    @Volatile private var pendingSwitch: Pair<Int, Int>? = null
    @Volatile private var lastStreamIndex: Int? = null
    /**
     * The position to restore after a stream switch. While it is set, the loop returns true so
     * that the track is reopened.
     */
    @Volatile private var pendingSeek: Double? = null

    // Markers
    var markers by mutableStateOf<List<ChapterMarker>>(emptyList())
    @Volatile var repeatMode = RepeatMode.off
    /**
     * The chapter target handed to ChapterNavigation.resumeTarget. A manual seek or a newly opened
     * track clears it.
     */
    @Volatile private var pendingTarget: Int? = null
    /**
     * Multiplied with the sleep-timer fade and clamped to 0..1 in writeSamples.
     */
    @Volatile var targetVolume: Double = 1.0
    /**
     * When set, video is never shown and a track without sound is reported as an error.
     */
    var audioOnly = false
    /**
     * Called on the player thread: with true after an error and with false when the playlist runs
     * out.
     */
    var onPlaylistFinished: ((Boolean) -> Unit)? = null

    // Sleep
    var playbackState by mutableStateOf<SleepTimer?>(null); private set

    // Internal
    @Volatile private var fadeVolume: Double = 1.0
    /**
     * The nanoTime of the last sleep-timer tick while running. It is null while paused, so paused
     * time is not counted.
     */
    @Volatile private var lastTickNanos: Long? = null
    /**
     * The monitor that guards the request fields. Every writer calls notifyAll, so the loop's 250
     * ms waits wake early.
     */
    private val padlock = Object()
    @Volatile private var playRequested = false
    @Volatile private var stopRequested = false
    private var pendingSeekValue: Double? = null
    /**
     * A requested track change, taken up by the loop and then by runLoop.
     */
    private var pendingTrackIndex: Int? = null

    /**
     * Non-null from start until stopAndJoin, so a second start is ignored.
     */
    private var playerThread: Thread? = null
    /**
     * A fraction of the track's length, applied once that length is known.
     */
    private var pendingSeekOnStart: Double? = null

    /**
     * The call is ignored while a thread exists or when the list is empty. The index is clamped
     * into the list. Positions below 0.0005 or above 0.995 start from zero, and 0.5 of a 3600 s
     * track later seeks to 1800 s. The thread waits for play() unless playRequested is already
     * true.
     */
    fun start(list: List<Track>, index: Int, position: Double) {
        if (playerThread != null) return
        if (list.isEmpty()) return
        tracks = list
        trackIndex = index.coerceIn(0, list.size - 1)
        // position is a fraction of the track's length
        if (position in 0.0005..0.995) pendingSeekOnStart = position
        // Clears a stop left by stopAndJoin, so a stopped player can be started again.
        stopRequested = false
        val t = Thread(::runLoop, "Calibre Reader player")
        // As a daemon thread it does not keep the JVM alive.
        t.isDaemon = true; t.start(); playerThread = t
    }

    /**
     * Each flip is done under the padlock and wakes the loop if it is waiting.
     */
    fun play() { synchronized(padlock) { playRequested = true; padlock.notifyAll() } }
    fun pause() { synchronized(padlock) { playRequested = false; padlock.notifyAll() } }
    fun togglePause() { synchronized(padlock) { playRequested = !playRequested; padlock.notifyAll() } }

    /**
     * Clears the repeat target first, so a manual seek is not pulled back to a chapter.
     */
    fun seekTo(seconds: Double) {
        pendingTarget = null
        applySeek(seconds)
        // An end-of-chapter timer follows the seek to the end of the chapter it lands in.
        if (playbackState?.setting is SleepTimer.SleepSetting.EndOfChapter) applyTimeTarget()
    }

    /**
     * Clamps to [0, duration − 0.05], so 120 on a 100 s track becomes 99.95 and any seek becomes 0
     * while duration is 0. Setting position and time at once shows the target before the loop
     * applies it.
     */
    private fun applySeek(seconds: Double) {
        synchronized(padlock) {
            val clamped = seconds.coerceIn(0.0, (duration - 0.05).coerceAtLeast(0.0))
            pendingSeekValue = clamped; position = clamped; time = clamped
            padlock.notifyAll()
        }
    }

    /**
     * Based on the live position, so -10 at 3 s clamps to 0.
     */
    fun seekRelative(delta: Double) {
        seekTo(position + delta)
    }

    /**
     * Indices out of range are ignored. By default the play state is kept. Clearing
     * pendingSeekValue drops any unapplied seek meant for the old track.
     */
    fun selectPlaylistItem(index: Int, play: Boolean = playRequested) {
        if (index !in tracks.indices) return
        synchronized(padlock) {
            pendingTrackIndex = index; pendingSeekValue = null; playRequested = play; padlock.notifyAll()
        }
    }

    /**
     * Records the chosen stream for the current track together with the live position. The loop
     * then returns, runLoop reopens the same track on that stream, and playFile seeks back if the
     * position is past 0.5 s.
     */
    fun selectAudioStream(index: Int) {
        val sound = audioStreams.getOrNull(index) ?: return
        synchronized(padlock) {
            pendingSwitch = trackIndex to sound.stream
            pendingSeek = position
            selectedStreamIndex = index
            padlock.notifyAll()
        }
    }

    /**
     * Passes the added flags and the current index to PlaylistQueue.countSkippedBefore.
     */
    val activeMap: Int? get() {
        val map = tracks.map { it.added }
        return PlaylistQueue.countSkippedBefore(map, trackIndex)
    }

    /**
     * Counts the tracks whose added flag is false, wherever they stand in the list.
     */
    val tracksStillToPlay: Int get() {
        return tracks.count { !it.added }
    }

    /**
     * Copies are flagged as added and inserted by PlaylistQueue.insertAt relative to the current
     * index. trackIndex itself is left unchanged.
     */
    fun appendTracks(list: List<Track>, addToEnd: Boolean) {
        if (list.isEmpty()) return
        synchronized(padlock) {
            val copies = list.map { it.copy(added = true) }
            tracks = PlaylistQueue.insertAt(tracks, trackIndex, copies, addToEnd)
            padlock.notifyAll()
        }
    }

    /**
     * Uses the published time, not the live position.
     */
    val activeMarker: Int? get() = ChapterNavigation.findPageIndex(copyLastChapterStart(), time)
    /**
     * Returns false only when ChapterNavigation answers Stop.
     */
    fun skipForward(seconds: Double): Boolean = dispatchSeek(ChapterNavigation.fastForward(copyLastChapterStart(), position, trackIndex, tracks.size, duration, seconds))
    fun skipBackward(seconds: Double): Boolean = dispatchSeek(ChapterNavigation.rewind(copyLastChapterStart(), position, trackIndex, tracks.size, duration, seconds))
    fun stepForward() = dispatchSeek(ChapterNavigation.nextAction(copyLastChapterStart(), position, trackIndex, tracks.size))
    /**
     * Unlike stepForward, this drops the result.
     */
    fun stepBackward() { dispatchSeek(ChapterNavigation.previousAction(copyLastChapterStart(), position, trackIndex)) }

    /**
     * Replay seeks and also starts playback. Stop does nothing and reports false.
     */
    private fun dispatchSeek(action: ChapterNavigation.SeekAction): Boolean = when (action) {
        is ChapterNavigation.SeekAction.Seek -> { seekTo(action.seconds); true }
        is ChapterNavigation.SeekAction.JumpTo -> { selectPlaylistItem(action.index); true }
        is ChapterNavigation.SeekAction.Replay -> { seekTo(action.seconds); play(); true }
        ChapterNavigation.SeekAction.Stop -> false
    }

    /**
     * Only stores the value. On its next pass the loop rebuilds the tempo filter and rebases the
     * clock.
     */
    fun changeSpeed(newSpeed: Float) {
        speed = newSpeed
    }

    val currentTimeTarget: Double? get() = SleepTimer.nextChapterAfter(time, copyLastChapterStart(), duration)

    fun startSleepTimer(minutes: Int) {
        setSleepTimer(SleepTimer.forMinutes(minutes))
    }

    /**
     * Does nothing when ChapterNavigation finds no chapter end after the current time.
     */
    fun applyTimeTarget() {
        val target = currentTimeTarget ?: return
        setSleepTimer(SleepTimer.endOfChapter(target))
    }

    /**
     * Counting starts now only if playback is running; otherwise the next running tick starts it.
     * The fade is reset to full volume.
     */
    fun setSleepTimer(timer: SleepTimer) {
        playbackState = timer
        lastTickNanos = if (isRunning) System.nanoTime() else null
        fadeVolume = 1.0
    }

    fun cancelSleepTimer() {
        playbackState = null
        lastTickNanos = null
        fadeVolume = 1.0
    }

    // Advances the sleep timer by the playing time since the last tick; pauses once it runs out.
    private fun tickSleepTimer() {
        val timer = playbackState ?: return
        // Until a seek is taken up, the position may still be the old one; its time is counted later.
        if (pendingSeekValue != null) return
        // A first tick after start or resume finds lastTickNanos null and counts 0 s. While
        // paused, nothing is counted and the stamp is cleared.
        val now = System.nanoTime()
        val elapsed = if (isRunning) (now - (lastTickNanos ?: now)) / 1e9 else 0.0
        lastTickNanos = if (isRunning) now else null
        // SleepTimer.advance returns the next state and a fade level. A null fade means the timer
        // has run out.
        val (next, fade) = timer.advance(elapsed, position)
        if (fade != null) {
            playbackState = next
            fadeVolume = fade
        } else {
            playbackState = null
            lastTickNanos = null
            fadeVolume = 1.0
            // The loop sees this flag on its next pass and pauses.
            synchronized(padlock) { playRequested = false }
        }
    }

    /**
     * Waits at most 2 s. The reference is dropped either way, so start can run again.
     */
    fun stopAndJoin() {
        synchronized(padlock) { stopRequested = true; padlock.notifyAll() }
        playerThread?.join(2000)
        playerThread = null
    }

    /**
     * Uses the published time and is 0 while duration is unknown.
     */
    val progress: Double get() = if (duration > 0) (time / duration).coerceIn(0.0, 1.0) else 0.0
    /**
     * Uses the live position: 45 s of 180 s gives 0.25.
     */
    val timeFormatted: Double get() = if (duration > 0) (position / duration).coerceIn(0.0, 1.0) else 0.0

    /**
     * Each playFile call plays the track at trackIndex. True opens the current track, which may
     * have changed, and false ends the thread. A Throwable that escapes sets status and reports
     * true to the callback.
     */
    private fun runLoop() {
        try {
            while (!stopRequested) {
                // An index outside the list ends the thread.
                val track = tracks.getOrNull(trackIndex) ?: break
                if (!playFile(track)) break
            }
        } catch (e: Throwable) {
            val t = tracks.getOrNull(trackIndex)
            status = formatErrorMessage(t?.file, e)
            onPlaylistFinished?.invoke(true)
        } finally {
            isRunning = false; currentFrame = null
        }
    }

    /** Plays one track; returns whether the loop should go on with the (possibly changed) current track. */
    private fun playFile(track: Track): Boolean {
        val isStream = track.address != null
        // The header is probed only for local audio files.
        val header = if (!isStream && AudioFileInfo.isAudioFile(track.file)) AudioFileInfo.probe(track.file) else null

        // A single chapter counts as none.
        markers = if (isStream) emptyList()
        else ChapterReader.readChapters(track.file).takeIf { it.size > 1 } ?: emptyList()
        pendingTarget = null

        // pendingSwitch is not cleared, so reopening the same index keeps the chosen stream.
        val openStream = pendingSwitch?.takeIf { it.first == trackIndex }?.second
        // If the input cannot be opened, status is set, the callback gets true and the thread
        // ends.
        val grabber: FFmpegFrameGrabber = try {
            openGrabber(track.address ?: track.file.path, openStream)
        } catch (e: Exception) {
            status = formatErrorMessage(track.file, e); onPlaylistFinished?.invoke(true); return false
        }

        var filter: FFmpegFrameFilter? = null
        // The rate of the current tempo filter; 1.0 means no filter is used.
        var appliedRate = 1.0f
        var line: SourceDataLine? = null

        try {
            // Video is shown only when audioOnly is off, the grabber has video and
            // MediaScanner.hasPlayableVideo reports false.
            val showVideo = !audioOnly && grabber.hasVideo() && !MediaScanner.hasPlayableVideo(grabber)
            isVideoEnabled = showVideo
            if (showVideo) {
                val width = grabber.imageWidth
                // Larger frames are scaled to 1280 wide with the same aspect ratio: 1920×1080
                // becomes 1280×720.
                if (width > 1280) {
                    grabber.imageHeight = grabber.imageHeight * 1280 / width
                    grabber.imageWidth = 1280
                }
            }

            val hasAudio = grabber.hasAudio()

            if (!hasAudio && audioOnly) {
                status = formatErrorMessage(track.file, IllegalStateException("no sound"))
                onPlaylistFinished?.invoke(true); return false
            }
            // The header duration is used only for sound-only playback with audio. Otherwise the
            // grabber length is used, with a negative length counted as 0.
            duration = header?.takeIf { !showVideo && hasAudio }?.duration
                ?: maxOf(grabber.lengthInTime / 1_000_000.0, 0.0)
            loadAudioStreams(grabber, openStream)
            position = 0.0; time = 0.0

            // Restores the stream-switch position only past 0.5 s; a smaller value starts from
            // zero.
            pendingSeek?.let { seek ->
                pendingSeek = null
                if (seek > 0.5) { grabber.setTimestamp((seek * 1_000_000).toLong(), true); position = seek; time = seek }
            }

            // Applied only when the length exceeds 1 s, and cleared either way: 0.25 of 400 s
            // seeks to 100 s.
            pendingSeekOnStart?.let { fraction ->
                if (duration > 1.0) {
                    grabber.setTimestamp((fraction * duration * 1_000_000).toLong(), true)
                    position = fraction * duration
                    time = position
                }
                pendingSeekOnStart = null
            }

            // The line stays null without audio or when opening fails, and the clock then runs on
            // wall time.
            if (hasAudio) line = openAudioLine()

            isActive = true; status = null
            // The clock's reference point: the media time, the line's frame count and the wall
            // time when playback last started, seeked or changed rate.
            var logicalBase = position
            var framesAtBase = 0L
            var wallStart = System.nanoTime()
            var lastTimeUpdate = 0L

            while (!stopRequested) {
                var pausedAt = -1L
                // A track change or stream switch takes priority and returns from playFile. When
                // paused, the line stops, the sleep timer takes a last tick, and the thread waits
                // until there is something to do.
                synchronized(padlock) {
                    pendingTrackIndex?.let { index ->
                        pendingTrackIndex = null
                        trackIndex = index
                        return true
                    }
                    // A new audio stream was chosen: reopen the track at the saved position
                    if (pendingSeek != null) return true
                    if (!playRequested) {
                        line?.stop()
                        tickSleepTimer()
                        isRunning = false
                        lastTickNanos = null
                        pausedAt = System.nanoTime()
                        while (!playRequested && !stopRequested && pendingTrackIndex == null && pendingSeekValue == null && pendingSeek == null) padlock.wait(250)
                    }
                }
                // If a track was picked during the wait, the next pass returns it through the
                // block above.
                if (stopRequested) return false
                if (pendingTrackIndex != null) continue

                // The flush discards buffered sound of the old position, and the clock is rebased
                // on the line's current frame count.
                pendingSeekValue?.let { target ->
                    synchronized(padlock) { pendingSeekValue = null }
                    grabber.setTimestamp((target * 1_000_000).toLong(), true)
                    line?.flush()
                    logicalBase = target
                    framesAtBase = line?.longFramePosition ?: 0L
                    wallStart = System.nanoTime()
                    pausedAt = -1L
                }

                // A seek made while paused leaves the player paused.
                if (!playRequested) continue

                // Leave the paused time out of the wall clock
                if (pausedAt >= 0L) wallStart += System.nanoTime() - pausedAt
                // Restarts the line after a pause; calling it again while the line plays is
                // harmless.
                line?.start(); isRunning = true

                val localSpeed = speed
                // Elapsed frames are multiplied by the rate, so the clock is rebased whenever the
                // rate changes.
                if (localSpeed != appliedRate) {
                    filter?.stop(); filter = null; appliedRate = localSpeed
                    if (localSpeed != 1.0f && hasAudio) {
                        filter = createTempoFilter(localSpeed)
                    }
                    logicalBase = position
                    framesAtBase = line?.longFramePosition ?: 0L
                    wallStart = System.nanoTime()
                }

                // With video shown, grab() returns both picture and sound frames; otherwise only
                // samples are read.
                val frame: Frame? = if (showVideo) grabber.grab() else grabber.grabSamples()
                if (frame == null) {
                    // Lets the buffered sound finish before ChapterNavigation chooses between
                    // repeating, jumping and moving on.
                    line?.drain()
                    val action = ChapterNavigation.chapterAction(repeatMode, copyLastChapterStart(), position, trackIndex, tracks.size)
                    // A chapter or track repeat seeks back and keeps reading the same grabber.
                    if (action is ChapterNavigation.SeekAction.Replay) {
                        pendingTarget = ChapterNavigation.findPageIndex(copyLastChapterStart(), action.seconds)
                        applySeek(action.seconds)
                        continue
                    }
                    if (action is ChapterNavigation.SeekAction.JumpTo) {
                        trackIndex = action.index
                        return true
                    }
                    return advanceToNextTrack()
                }

                val samples = frame.samples
                val out = line
                if (samples != null && out != null) {
                    val f = filter
                    if (f != null) {
                        // The rate and channel count match the grabber's output. One pushed block
                        // can yield zero or more filtered frames, and the loop drains them all.
                        f.pushSamples(0, 2, 44100, 1, *samples)
                        var filtered = f.pullSamples()
                        while (filtered != null) {
                            filtered.samples?.let { writeSamples(out, it) }
                            filtered = f.pullSamples()
                        }
                    } else {
                        writeSamples(out, samples)
                    }
                }

                // Playback clock: frames played by the audio line, or wall time without sound
                val playhead = line?.let { logicalBase + (it.longFramePosition - framesAtBase) / 44100.0 * appliedRate }
                    ?: (logicalBase + (System.nanoTime() - wallStart) / 1e9 * appliedRate)
                // Capped at duration. At rate 1.5, 88200 frames played since a base of 60 s gives
                // 60 + 2 × 1.5 = 63 s.
                if (!isDraggingTimeline) this.position = minOf(playhead, duration)

                // Without a sound line nothing holds the decoder back, so sound-only playback
                // waits for the wall clock to reach each frame, as the video below does.
                if (out == null && !showVideo) {
                    // The timestamp is in microseconds. Each sleep lasts at most 200 ms and is
                    // shortened by the playback rate.
                    val ahead = frame.timestamp / 1e6 - playhead
                    if (ahead > 0.005) Thread.sleep(((minOf(ahead, 0.200) / appliedRate) * 1000).toLong())
                }

                if (frame.image != null && showVideo) {
                    // Frames more than 250 ms late are not shown, but decoding continues.
                    val drift = frame.timestamp / 1e6 - playhead
                    if (drift > 0.005) Thread.sleep(((minOf(drift, 0.200) / appliedRate) * 1000).toLong())
                    if (drift > -0.250) currentFrame = toImageBitmap(frame)
                }

                // Every 200 ms the loop publishes time, advances the sleep timer and lets
                // ChapterNavigation request a repeat seek.
                if (System.currentTimeMillis() - lastTimeUpdate > 200L) {
                    lastTimeUpdate = System.currentTimeMillis()
                    if (!isDraggingTimeline) time = this.position
                    tickSleepTimer()
                    val (repeatSeek, target) = ChapterNavigation.resumeTarget(repeatMode, copyLastChapterStart(), this.position, playRequested, pendingTarget)
                    pendingTarget = target
                    if (repeatSeek != null) applySeek(repeatSeek)
                }
            }
            // Reached only after a stop request.
            return false
        } finally {
            // Each release step is guarded, so a failure in one does not skip the others.
            try { filter?.stop() } catch (_: Throwable) {}
            try { line?.stop(); line?.close() } catch (_: Throwable) {}
            try { grabber.stop() } catch (_: Throwable) {}
        }
    }

    /**
     * Moves to the next index if there is one. Otherwise it reports false to the listener and ends
     * the thread.
     */
    private fun advanceToNextTrack(): Boolean {
        val next = trackIndex + 1
        if (next >= 0 && next < tracks.size) { trackIndex = next; return true }
        onPlaylistFinished?.let { callback ->
            isRunning = false
            callback(false)
            return false
        }
        // Without a listener, stay at the end and start over from zero once play is pressed
        synchronized(padlock) { playRequested = false; pendingSeekValue = 0.0 }
        position = duration
        time = duration
        isRunning = false
        synchronized(padlock) {
            // Wakes on play, stop or a picked track. Returning true makes runLoop reopen
            // trackIndex, which is the same track unless another was picked.
            while (!stopRequested && !playRequested && pendingTrackIndex == null) padlock.wait(250)
            pendingTrackIndex?.let { index ->
                pendingTrackIndex = null
                trackIndex = index
            }
        }
        return !stopRequested
    }

    /**
     * Reads only the first buffer of interleaved shorts. The duplicate leaves that buffer's
     * position untouched. Each sample is written low byte first, matching the little-endian line
     * format. At volume 0.5, the sample 1000 becomes 500, written as 0xF4 then 0x01.
     */
    private fun writeSamples(line: SourceDataLine, samples: Array<Buffer>) {
        val sb = samples.getOrNull(0) as? ShortBuffer ?: return
        val dup = sb.duplicate()
        val bytes = ByteArray(dup.remaining() * 2)
        var offset = 0
        val vol = (targetVolume * fadeVolume).coerceIn(0.0, 1.0)
        while (dup.hasRemaining()) {
            val sample = if (vol >= 0.999) dup.get().toInt() else (dup.get() * vol).toInt()
            bytes[offset++] = sample.toByte()
            bytes[offset++] = (sample shr 8).toByte()
        }
        line.write(bytes, 0, bytes.size)
    }

    /**
     * Signed 16-bit stereo at 44100 Hz, little-endian. The 88200-byte buffer holds 22050 four-byte
     * frames, which is half a second. Any failure returns null.
     */
    private fun openAudioLine(): SourceDataLine? {
        return try {
            val sr = 44100.0f; val bits = 16; val ch = 2
            val af = AudioFormat(sr, bits, ch, true, false)
            AudioSystem.getSourceDataLine(af).apply { open(af, 88200) }
        } catch (_: Throwable) { null }
    }

    private fun createTempoFilter(f: Float): FFmpegFrameFilter {
        val safeRate = f
        // Two decimals, so 1.5 becomes "atempo=1.50".
        val html = String.format(Locale.ROOT, "atempo=%.2f", safeRate)
        return FFmpegFrameFilter(null, html, 0, 0, 2).apply {
            sampleRate = 44100; sampleFormat = 1; start()
        }
    }

    /**
     * Copies stride × height bytes, limited to the buffer's capacity. Rows are read by stride, not
     * width.
     */
    private fun toImageBitmap(frame: Frame): ImageBitmap? {
        val buffers = frame.image ?: return null
        val buf = buffers.getOrNull(0) as? ByteBuffer ?: return null
        val stride = frame.imageStride; val h = frame.imageHeight; val w = frame.imageWidth
        val data = ByteArray(stride * h)
        buf.duplicate().apply { rewind(); get(data, 0, minOf(data.size, buf.capacity())) }
        return Image.makeRaster(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE), data, stride).toComposeImageBitmap()
    }

    /**
     * With fewer than two audio streams, no choice is offered. Labels come from resolveTrackName
     * if any stream has a title, otherwise from describeTrack. Both get the stream's position
     * among the audio streams. A preferred stream that is not found selects entry 0.
     */
    private fun loadAudioStreams(grabber: FFmpegFrameGrabber, preferred: Int?) {
        val ctx = grabber.formatContext ?: run {
            audioStreams = emptyList(); selectedStreamIndex = null; return
        }
        val indexes = (0 until ctx.nb_streams())
            .filter { ctx.streams(it).codecpar().codec_type() == avutil.AVMEDIA_TYPE_AUDIO }
            .toList()
        if (indexes.size < 2) {
            audioStreams = emptyList(); selectedStreamIndex = null; return
        }
        val hasAnyTitle = indexes.any { getStreamMetadata(ctx, it, "title") != null }
        audioStreams = indexes.map { stream ->
            val title = getStreamMetadata(ctx, stream, "title")
            val language = getStreamMetadata(ctx, stream, "language")
            Sound(stream,
                if (hasAnyTitle) AudioTrackNames.resolveTrackName(title, language, indexes.indexOf(stream))
                else AudioTrackNames.describeTrack(language, indexes.indexOf(stream))
            )
        }
        val selected = preferred ?: indexes.first()
        lastStreamIndex = selected
        val idx = indexes.indexOf(selected)
        selectedStreamIndex = if (idx >= 0) idx else 0
    }

    private fun getStreamMetadata(ctx: AVFormatContext, stream: Int, key: String): String? {
        // Empty values are treated as absent.
        return avutil.av_dict_get(ctx.streams(stream).metadata(), key, null as AVDictionaryEntry?, 0)?.value()?.string?.takeIf { it.isNotEmpty() }
    }

    /**
     * Chapter start times in seconds, rebuilt on every call from the current markers.
     */
    private fun copyLastChapterStart(): List<Double> = markers.map { it.start }

    // ── The same state and actions under the names the views, controllers and media keys use ──
    val active: Boolean get() = isActive
    /**
     * running and isPlaying both follow isRunning, so they are false while paused.
     */
    val running: Boolean get() = isRunning
    val isPlaying: Boolean get() = isRunning
    /** The track is open (its length and streams are known). */
    val isReady: Boolean get() = isActive
    val videoEnabled: Boolean get() = isVideoEnabled
    /** Something is open and heard (or seen): the presence reports it as listening. */
    val isAudio: Boolean get() = isActive
    val isVideo: Boolean get() = isVideoEnabled
    val frame: ImageBitmap? get() = currentFrame
    val errorMessage: String? get() = status
    val chapters: List<ChapterMarker> get() = markers
    val currentChapterIndex: Int? get() = activeMarker
    fun findMarkerAt(): Int? = activeMarker
    val speeds: List<Float> get() = speedSteps
    /** The fraction of the track played, as the sliders show it. */
    val timeProgress: Double get() = progress
    /** The live playhead as a fraction of the track, as progress is saved. */
    val positionProgress: Double get() = timeFormatted
    /** The index of the playing track among the tracks not appended; null while an appended one plays. */
    fun findTrackIndex(): Int? = activeMap
    fun countRemaining(): Int = tracksStillToPlay
    /**
     * All three toggles flip the same playRequested flag.
     */
    fun togglePlayback() = togglePause()
    fun togglePlayPause() = togglePause()
    fun togglePlay() = togglePause()
    fun skip(seconds: Double) = seekRelative(seconds)
    fun seekBy(seconds: Double) = seekRelative(seconds)
    fun seek(seconds: Double) = seekTo(seconds)
    fun requestTrack(index: Int, playNow: Boolean) = selectPlaylistItem(index, playNow)
    /**
     * Keeps the current play state, unlike requestTrack.
     */
    fun selectTrack(index: Int) = selectPlaylistItem(index)
    fun nextTrack() = stepForward()
    fun previousTrack() = stepBackward()
    fun setSeeking(dragging: Boolean) { isDraggingTimeline = dragging }
    fun sleepTimer(): SleepTimer? = playbackState
    fun clearPlaybackState() = cancelSleepTimer()
    fun setPlaybackStateFromIndex(minutes: Int) = startSleepTimer(minutes)
    fun findTargetTime(): Double? = currentTimeTarget
    /** Takes the listening choices that a player starts with (the repeat mode). */
    fun startPlaybackState(choices: ListeningChoices) { repeatMode = choices.repeat }
    /**
     * Read when the next track is opened.
     */
    fun setAudioRequired(required: Boolean) { audioOnly = required }
    /**
     * Read for every sample block, so it takes effect within one block.
     */
    fun setVolume(volume: Double) { targetVolume = volume }
    fun setOnFinished(listener: (Boolean) -> Unit) { onPlaylistFinished = listener }
}

/** The player, under the name the controllers and views use. */
typealias AudioPlayer = PlayerState
