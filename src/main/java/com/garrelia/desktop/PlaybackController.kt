/*
 * Runs one audio player at a time for the library host and exposes the player, its book, file and
 * panel flags as Compose state. Playback starts either from a ready track list (startPlayback,
 * enqueue) or from a book (play), whose tracks resolveTracks finds as local files or as one
 * proxied remote stream. Every new start goes through reset, which saves the position, cancels the
 * 10-second sync job and stops the old player before the fields are replaced. saveProgress stores
 * the position either as a playlist track setting keyed by title or as a reading place for the
 * current book and file.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.client.CalibreTransport
import com.garrelia.core.media.AudioSpot
import com.garrelia.core.media.StreamProxy
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgressMath
import java.io.File
import java.net.URI
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class PlaybackController(private val host: LibraryController) {
    // 現在の再生リソース(Compose の状態として公開する)。
    var currentPlayback by mutableStateOf<AudioPlayer?>(null)
        private set
    var currentRecord by mutableStateOf<BookRecord?>(null)
        private set
    var currentFile by mutableStateOf<BookFile?>(null)
        private set
    var loading by mutableStateOf(false)
    var paused by mutableStateOf(false)
    val subtitleCache = SubtitleController(File(AppDirectories.dataDir, "subtitles"), host.scope)
    private var syncJob: Job? = null // 10 秒周期の進捗同期
    var currentUrl by mutableStateOf<String?>(null)
        private set
    var currentTitle by mutableStateOf<String?>(null)
        private set
    var saving by mutableStateOf(false)
    var stopped by mutableStateOf(false)

    /**
     * Holds one StreamProxy per transport, reused by every later remote stream from the same
     * catalog client; it is guarded by synchronized because resolveSingleTrack may be called from
     * several threads.
     */
    private val mediaSources = mutableMapOf<CalibreTransport, StreamProxy>()

    /** 音声トラックを指定したトラックから再生する。保存位置は見ない。 */
    fun startPlayback(list: List<PlayerState.PlaylistTrack>, url: String, index: Int, title: String = "") {
        SelectionStore.stopSpeaking()
        // reset clears currentRecord and currentFile, and this path never sets them, so
        // saveProgress can only store by title; with an empty title nothing is saved.
        reset()
        val playback = AudioPlayer().also { it.startPlaybackState(host.listeningChoices) }
        // Always starts at the given track with position 0.0; unlike play, no saved place is read.
        playback.start(list, index, 0.0)
        currentPlayback = playback
        currentUrl = url
        currentTitle = title.ifEmpty { null }
        // Saves every 10 seconds until reset cancels the job.
        syncJob = host.scope.launch {
            while (isActive) {
                delay(10_000)
                saveProgress()
            }
        }
        playback.play()
    }

    /** 音声トラックを再生リストへ追加する。再生中でなければ新しく再生を始める。 */
    fun enqueue(list: List<PlayerState.PlaylistTrack>, afterCurrent: Boolean, url: String) {
        if (list.isEmpty()) return
        val playback = currentPlayback
        if (playback == null) {
            // With no player running, the list starts playing from its first track with an empty
            // title.
            startPlayback(list, url, 0); return
        }
        playback.appendTracks(list, afterCurrent)
    }

    /** 本がアイテムとして再生すべきトラックリストを解決する。 */
    fun resolveTracks(record: BookRecord, file: BookFile): List<PlayerState.PlaylistTrack>? {
        // 複数トラックのメディア情報があれば、各トラックを本のファイルにファイル名で対応付ける。
        val info = record.media
        if (info != null && info.tracks.size > 1) {
            // Keys each book file by the last segment of its URL path, so a URL ending in
            // "/12/track01.mp3" maps to "track01.mp3", the name a media track's file is compared
            // with.
            val filesByName = record.files.associateBy { File(URI(it.url).path ?: it.url).name }
            val tracks = info.tracks.mapNotNull { track ->
                filesByName[track.file]
                    ?.let { host.findLocalFile(record, it) }
                    ?.let { PlayerState.PlaylistTrack(it, track.displayTitle(info.kind)) }
            }
            // When fewer than two tracks find a local file, the partial list is dropped and the
            // book falls back to its single file.
            if (tracks.size > 1) return tracks
        }
        return host.findLocalFile(record, file)?.let { listOf(PlayerState.PlaylistTrack(it, record.title)) }
            ?: resolveSingleTrack(record, file)?.let { listOf(it) }
    }

    /** ローカルにない音声ファイルを、プロキシ経由のストリームとして 1 トラックに解決する。 */
    fun resolveSingleTrack(record: BookRecord, file: BookFile): PlayerState.PlaylistTrack? {
        // Only remote audio files qualify; local books, "file:" URLs and other formats return
        // null.
        if (record.isLocal || file.url.startsWith("file:") || file.format != BookFormat.audio) return null
        val catalog = host.sessionFor(record) ?: return null
        val client = catalog.catalogClient ?: return null
        val proxy = synchronized(mediaSources) {
            mediaSources.getOrPut(client) { StreamProxy(client.client) }
        }
        // 実在しない、ファイル名だけの仮パス
        val fakePath = "${sanitizeFileName(record.title, "film")}.${file.formatName.lowercase()}"
        return PlayerState.PlaylistTrack(File(fakePath), record.title, address = proxy.createProxyUrl(file.url))
    }

    /** 音声アイテムを再生する。spot があればその位置へ移り、なければ保存位置から再開する。 */
    fun play(record: BookRecord, file: BookFile, spot: AudioSpot? = null): AudioPlayer? {
        val audioTracks = resolveTracks(record, file) ?: return null
        SelectionStore.stopSpeaking()
        val current = currentPlayback
        // The player is reused only when both the book id and the file URL match the current ones;
        // anything else builds a new player.
        val playback: AudioPlayer = if (current != null && currentRecord?.id == record.id && currentFile?.url == file.url) {
            // 実行中・同じアイテムなら位置だけ移す
            if (spot != null && audioTracks.size > 1 && spot.track != current.trackIndex) {
                current.requestTrack(spot.track, true)
            }
            current
        } else {
            reset()
            val fresh = AudioPlayer().also { it.startPlaybackState(host.listeningChoices) }
            val last = host.getReadingPlace(record, file)
            // The track is spot.track, else the saved chapter, else 0. The start position is the
            // saved scroll only without a spot; with a spot it is 0.0 and the seek below sets the
            // time.
            fresh.start(audioTracks, spot?.track ?: last?.chapter ?: 0, if (spot == null) last?.scroll ?: 0.0 else 0.0)
            currentPlayback = fresh
            currentRecord = record
            currentFile = file
            syncJob = host.scope.launch {
                while (isActive) {
                    delay(10_000)
                    saveProgress()
                }
            }
            fresh
        }
        // 長さか状態が取れるまで最大 15 秒待ってから、spot の少し手前へシークする。
        if (spot != null) host.scope.launch {
            // Polls every 50 ms until a duration or status appears; on the 15-second timeout the
            // seek still runs.
            withTimeoutOrNull(15_000) { while (playback.duration <= 0.0 && playback.status == null) delay(50) }
            // Seeks 0.3 s early, clamped at 0: a spot at 12.5 s seeks to 12.2 s, one at 0.2 s
            // seeks to 0.0.
            playback.seekTo(max(0.0, spot.time - 0.3))
        }
        playback.play()
        return playback
    }

    /** 現在位置を保存する(再生中だけ)。 */
    fun saveProgress() {
        val playback = currentPlayback ?: return
        if (!playback.active) return
        // Nothing is saved when the player cannot report its track index.
        val chapter = playback.findTrackIndex() ?: return
        // 再生リストの曲はトラックと位置だけを保存する。
        currentTitle?.let {
            // Playlist items return here, so a title always takes priority over a current book.
            PlaylistItemFiles.storeTrackSetting(host, it, chapter, playback.positionProgress)
            return
        }
        val record = currentRecord ?: return
        val file = currentFile ?: return
        host.saveReadingPlace(
            record, ReadingPlace(
                chapter,
                fraction = ReadingProgressMath.progressFraction(chapter, max(playback.countRemaining(), 1), fraction = playback.positionProgress),
                at = System.currentTimeMillis(), scroll = playback.positionProgress, format = file.formatName
            )
        )
    }

    fun reset() {
        // Saving runs first, while the old player and its book are still set; after the fields are
        // cleared saveProgress would find nothing.
        saveProgress()
        syncJob?.cancel()
        syncJob = null
        // Stops the old player and waits for it before the reference is dropped, so two players
        // never run together.
        currentPlayback?.stopAndJoin()
        currentPlayback = null
        currentRecord = null
        currentFile = null
        currentUrl = null
        currentTitle = null
        loading = false
        stopped = false
        paused = false
        saving = false
    }

    // ── The player's panels, under the names the views use ──
    // stopped: the full player is shown; saving: the player is folded to a small round card;
    // loading: the film fills the window; paused: the film plays in the picture-in-picture window.
    val isStopped: Boolean get() = stopped
    val isSaving: Boolean get() = saving
    val immersive: Boolean get() = saving
    val isLoading: Boolean get() = loading
    val isPaused: Boolean get() = paused

    /** The player playing now, as the presence reads it (sound, and whether it is a film). */
    val current: PlayerState? get() = currentPlayback

    /**
     * This setter and setFullPlayerVisible both write the flag isStopped reads.
     */
    fun setPlayerVisible(visible: Boolean) { stopped = visible }
    fun setFullPlayerVisible(visible: Boolean) { stopped = visible }
    fun setMinimized(folded: Boolean) { saving = folded }
    fun dismissPanel() { saving = false }
    /**
     * showFilm and setVideoVisible both write the flag isLoading reads.
     */
    fun showFilm(show: Boolean) { loading = show }
    fun setVideoVisible(show: Boolean) { loading = show }
    fun showPictureInPicture(show: Boolean) { paused = show }
}

/** The player's controller, under the name the player views use. */
typealias AudioController = PlaybackController
