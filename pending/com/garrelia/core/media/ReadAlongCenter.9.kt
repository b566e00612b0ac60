package com.garrelia.core.media

import com.garrelia.core.reader.Sentence
import com.garrelia.core.reader.TextNormalizer
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.ranges.IntRange

class ReadAlongCenter(
    private val playback: ReadAlongPlayback,
    private val cacheDir: File?,
    private val dispatcher: CoroutineDispatcher,
) {
    private val startedAt = System.currentTimeMillis()

    private val _state = MutableStateFlow<ActiveBook?>(null)
    val state: StateFlow<ActiveBook?> = _state.asStateFlow()

    private val _progress = MutableStateFlow<HeardPlace?>(null)
    val progress: StateFlow<HeardPlace?> = _progress.asStateFlow()

    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private val paused = MutableStateFlow(false)

    private val following = MutableStateFlow(false)

    private var sync: AudiobookSync? = null

    private var text: ReadAlongText? = null

    private var audioFiles: List<File?>? = null

    private val sentencesByChapter = HashMap<Int, List<Sentence>>()

    private val loadingChapters = HashSet<Int>()

    private var prepareJob: Job? = null

    private var autoAdvance = false

    private var pendingPosition: Pair<PlaybackPoint, Boolean>? = null

    private var followJob: Job? = null

    private var generation = 0

    private var alignJob: Job? = null

    private var live = false

    private var lastWindow: Pair<Double, Double>? = null

    private var attempts = 0

    private var choices = Choices()

    /** Cache file name: a hash of the book pair, the text length and, for multi-track audio, the track names. */
    private fun cacheName(book: ActiveBook, tracks: List<RecordingTrack>): String {
        var key = "${book.textRecord.id}|${fileKey(book.textFile)}|${book.textPath.length}|${book.audioRecord.id}|${fileKey(book.audioFile)}"
        // Track names are added only when there are two or more tracks, so a single-track book
        // keeps the same key.
        if (tracks.size > 1) {
            key = key + "|" + tracks.joinToString("/") { it.name }
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        // Takes the first 12 bytes of the SHA-256 digest as 24 lowercase hex characters, so the
        // name is always 29 characters long with ".json".
        return digest.take(12).joinToString("") { "%02x".format(it) } + ".json"
    }

    private fun loadCached(book: ActiveBook, tracks: List<RecordingTrack>): AudiobookSync? {
        // With no cache directory, caching is switched off for both loading and saving.
        val dir = cacheDir ?: return null
        val file = File(dir, cacheName(book, tracks))
        if (!file.exists()) return null
        // An unreadable or malformed cache file yields null, as if nothing was cached.
        return runCatching {
            AudiobookSync.fromKept(Json.decodeFromString(AudiobookSync.Kept.serializer(), file.readText()))
        }.getOrNull()
    }

    private fun saveCurrent() {
        val book = _state.value ?: return
        val current = sync ?: return
        save(current, book, playback.tracksOf(book.audioRecord, book.audioFile))
    }

    /** Writes to a temporary file first, then moves it over the old one. */
    private fun save(sync: AudiobookSync, book: ActiveBook, tracks: List<RecordingTrack>) {
        val dir = cacheDir ?: return
        runCatching {
            dir.mkdirs()
            val target = File(dir, cacheName(book, tracks))
            // The ".new" suffix keeps a half-written file from ever carrying the ".json" name that
            // loadCached reads.
            val temp = File(dir, target.name + ".new")
            temp.writeText(Json.encodeToString(AudiobookSync.Kept.serializer(), sync.toKept()))
            // If the rename fails, for example because the target already exists, the old file is
            // deleted and the rename is tried once more. Any failure here is swallowed, so nothing
            // is saved and no error is reported.
            if (!temp.renameTo(target)) {
                target.delete()
                temp.renameTo(target)
            }
        }
    }

    companion object {
        /**
         * Returns false both when the log is absent and when deleting it throws.
         */
        fun clearHearingLog(dir: File): Boolean =
            runCatching { File(dir, "hearing.log").delete() }.getOrDefault(false)

        /**
         * A sync flagged complete counts as ready. Otherwise every non-null file must be out of
         * the pending state, and null entries are ignored.
         */
        fun isReady(sync: AudiobookSync, files: List<File?>): Boolean =
            sync.complete == true || files.none { it != null && AudioFileState.isPending(it) }

        fun normalize(text: String): String = TextNormalizer.normalize(text)
    }

    @Serializable
    private data class Choices(val turnedByHand: Set<String> = emptySet(), val viaServer: Boolean = false)

    private class AnchorAnswer(
        val answered: Boolean,
        val covered: IntRange? = null,
        val anchors: List<AudiobookSync.Anchor> = emptyList(),
    )

    private enum class Placement {
        placed,
        nothingFound,
        cannot,
    }

    private class Prepared(
        val text: ReadAlongText,
        val sync: AudiobookSync?,
        val files: List<File?>,
        val generation: Int,
    )
}
