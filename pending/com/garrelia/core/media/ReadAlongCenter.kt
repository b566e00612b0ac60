package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.SpokenPiece
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import java.io.File

// Keeps audiobook playback in sync with the open book and exposes the
// read-along state to the UI.
class ReadAlongCenter(
    private val playback: ReadingRepository,
    private val scope: CoroutineScope,
    // Null when the saved choices are not persisted.
    private val cacheDir: File?,
    private var engine: AudioAligner = NoSpeechRecognizer.instance,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    // Time budget (ms) for the first placement after a launch.
    private val startTime: Long = Long.MAX_VALUE,
) {
    private val _selection = MutableStateFlow<ReadAlongSelection?>(null)
    val selection: StateFlow<ReadAlongSelection?> = _selection.asStateFlow()

    private val _progress = MutableStateFlow<ReadAlongProgress?>(null)
    val progress: StateFlow<ReadAlongProgress?> = _progress.asStateFlow()

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    // The most recent problem to report, or null.
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _ready = MutableStateFlow(true)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private val _autoTurn = MutableStateFlow(false)
    private val autoTurn: StateFlow<Boolean> = _autoTurn.asStateFlow()

    private val _didTurnPage = MutableStateFlow(false)
    private val didTurnPage: StateFlow<Boolean> = _didTurnPage.asStateFlow()

    private val _finished = MutableStateFlow(false)
    val finished: StateFlow<Boolean> = _finished.asStateFlow()

    private val _current = MutableStateFlow(0)
    private val current: StateFlow<Int> = _current.asStateFlow()

    var bookSync: AudiobookSync? = null
        private set
    private var bookLayout: AudioLayout? = null
    private var files: List<File> = emptyList()
    private val pageTexts = HashMap<Int, List<SpokenPiece>>()
    private val loadedKeys = HashSet<Int>()
    private var syncJob: Job? = null
    private var sweepJob: Job? = null
    private var pendingAnchor = false
    // A request that arrived while a launch was still loading.
    private var lastSpot: Pair<ReadPosition, Boolean>? = null
    private var seekJob: Job? = null
    private var seekCount = 0
    private var turnJob: Job? = null
    /**
     * Infinite sentinels so the first real value always replaces them under min/max; reset
     * restores them.
     */
    private var lowerBound = Double.POSITIVE_INFINITY
    private var maxTime = Double.NEGATIVE_INFINITY
    private val trackEdges = HashMap<Int, AudiobookSync.TrackEdges>()
    private val trackOffsets = HashMap<Int, Int>()
    private val warnedKeys = HashSet<String>()
    private var paused = false
    private var lastTrack = 0
    private var bounds: Pair<Double, Double>? = null
    private var lastPage = 0

    // Restored from the choices file when it exists and parses, else defaults.
    private var choices: Choices = choicesFile()
        ?.takeIf { it.exists() }
        ?.let { file ->
            runCatching { Json.decodeFromString(Choices.serializer(), file.readText()) }.getOrNull()
        }
        ?: Choices()

    private fun choicesFile(): File? = cacheDir?.let { File(it, "choices.json") }

    /**
     * The in-memory choices change even with no cache directory or a failed write; write errors
     * are dropped.
     */
    private fun saveChoices(choices: Choices) {
        this.choices = choices
        val file = choicesFile() ?: return
        file.parentFile?.mkdirs()
        runCatching { file.writeText(Json.encodeToString(Choices.serializer(), choices)) }
    }

    fun isReady(): Boolean = choices.ready

    // Clear the error and re-place the reading at the current playback spot.
    fun reset() {
        _error.value = null
        paused = false
        lowerBound = Double.POSITIVE_INFINITY
        maxTime = Double.NEGATIVE_INFINITY
        // Without a session, a page or an index, only the error and bounds are cleared; nothing is
        // re-placed.
        val (_, page) = playback.getCurrentSession() ?: return
        if (page == null) return
        val syncIndex = bookSync ?: return
        val spot = syncIndex.audioSpotToTime(
            AudioSpot(if (page.getChapterIndex() > 1) page.getSegmentIndex() else 0, page.getPosition())
        )
        runAfterClear { resumeOnPage(spot, 8.0, 25.0, true) }
    }

    fun clearError() {
        _error.value = null
    }

    // Pair the given audio with the book being read and start playback at
    // the spot matching `position`.
    fun launchSelection(
        audio: Pair<BookRecord, BookFile>,
        record: BookRecord,
        book: BookFile,
        epub: File,
        position: ReadPosition,
        covered: IntRange? = null,
    ) {
        // Old playback and session state are cleared before the new selection is published, so
        // observers never see it paired with the previous audio.
        playback.reset()
        val pick = ReadAlongSelection(record, book, epub, audio.first, audio.second)
        clearSession()
        _selection.value = pick
        _active.value = true
        pendingAnchor = true
        resetPlayback(record)
        val startedAt = System.currentTimeMillis()
        scope.launch {
            val fresh = installSelection(pick, true)
            // A newer launch replaces the selection while this one suspends, so every check after
            // a suspension stops a stale launch before it touches playback.
            if (_selection.value != pick) return@launch
            val installed = bookSync
            // A caller's covered range is applied only when the installed index has none, and is
            // then persisted.
            if (covered != null && installed != null && installed.coveredRange() == null) {
                bookSync = copySync(installed, covered)
                saveSync()
            }
            val target = resolvePosition(position)
            var audioSpot: AudioSpot? = null
            val sync = bookSync
            if (sync != null) {
                val textSpot = textSpotOf(target, sync)
                val time = sync.textSpotToTime(textSpot)
                // Budget left after loading. With startTime 3000 and 1200 ms spent, placement gets
                // 1800 ms; at zero or below it is skipped. The default Long.MAX_VALUE leaves it
                // effectively unbounded.
                val remaining = startTime - (System.currentTimeMillis() - startedAt)
                // Timed placement runs only when installSelection returns true.
                if (fresh && remaining > 0L) {
                    withTimeoutOrNull(remaining) { resumeOnPage(time, 8.0, 25.0, true) }
                }
                // Read again rather than reusing `sync`, so the audio spot comes from whatever
                // index is installed after placement.
                val latest = bookSync
                audioSpot = latest?.audioSpotFor(textSpot)
                if (audioSpot != null && latest != null) {
                    bounds = latest.audioSpotToTime(audioSpot) to latest.textSpotToTime(textSpot)
                }
            }
            if (_selection.value != pick) return@launch
            playback.load(pick.audioRecord, pick.audioFile, audioSpot)
            // Set false only once the audio is loaded for a selection that is still current.
            _active.value = false
            if (_selection.value != pick) return@launch
            onSelectionReady()
            pendingAnchor = false
            // A request queued during loading is cleared before replay, so it runs at most once.
            lastSpot?.let { (request, flag) ->
                lastSpot = null
                jumpTo(request, flag)
            }
        }
    }

    private class AlignAttempt(
        val answered: Boolean,
        val covered: IntRange? = null,
        val anchors: List<AudiobookSync.Anchor> = emptyList(),
    )

    private enum class Placement {
        placed,
        nothingFound,
        cannot,
    }

    private class SyncPlan(
        val layout: AudioLayout,
        val sync: AudiobookSync?,
        val files: List<File>,
        val index: Int,
    )

    companion object
}
