package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgress
import com.garrelia.core.reader.LanguageCodes
import com.garrelia.core.reader.SpokenPiece
import com.garrelia.core.reader.SpokenPlace
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// Keeps audiobook playback in sync with the open book and exposes the
// read-along state to the UI.
class ReadAlongCenter(
    internal val playback: ReadingRepository,
    private val scope: CoroutineScope,
    // Null when the saved choices are not persisted.
    private val cacheDir: File?,
    private var engine: AudioAligner = NoSpeechRecognizer,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
    // Time budget (ms) for the first placement after a launch.
    private val startTime: Long = Long.MAX_VALUE,
    // How often the followed playback is read.
    private val pollIntervalMillis: Long = 250L,
) {
    private val mutableState = MutableStateFlow<BookPairing?>(null)
    val selection: StateFlow<BookPairing?> = mutableState.asStateFlow()

    private val mutableProgress = MutableStateFlow<HeardPlace?>(null)
    val progress: StateFlow<HeardPlace?> = mutableProgress.asStateFlow()

    private val busy = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = busy.asStateFlow()

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    // The most recent problem to report, or null.
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Whether read-along is on for the selected book.
    private val _enabled = MutableStateFlow(true)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    // Counts the books made active, so observers see every switch.
    private val _activeRecords = MutableStateFlow(0)
    val activeRecords: StateFlow<Int> = _activeRecords.asStateFlow()

    // Set when speech recognition could be downloaded for the book's language.
    private val _pendingDownload = MutableStateFlow(false)
    val pendingDownload: StateFlow<Boolean> = _pendingDownload.asStateFlow()

    private val _autoTurn = MutableStateFlow(false)
    private val autoTurn: StateFlow<Boolean> = _autoTurn.asStateFlow()

    private val _didTurnPage = MutableStateFlow(false)
    private val didTurnPage: StateFlow<Boolean> = _didTurnPage.asStateFlow()

    internal val finishedFlow = MutableStateFlow(false)
    val finished: StateFlow<Boolean> = finishedFlow.asStateFlow()

    private val _current = MutableStateFlow(0)
    private val current: StateFlow<Int> = _current.asStateFlow()

    private val mutableSearching = MutableStateFlow(false)
    private val mutableRetrying = MutableStateFlow(false)
    private val mutableFollowing = MutableStateFlow(false)

    internal var audiobookSync: AudiobookSync? = null
        private set
    private var bookLayout: PageTextCache? = null
    private var files: List<File> = emptyList()
    private val chapterSegments = HashMap<Int, List<SpokenPiece>>()
    private val pendingChapters = HashSet<Int>()
    private var spotJob: Job? = null
    private var alignJob: Job? = null
    private var aligning = false
    internal var retryJob: Job? = null
    internal var sequence = 0
        private set
    private var downloadJob: Job? = null
    /**
     * Infinite sentinels so the first real value always replaces them under min/max; reset
     * restores them.
     */
    private var minTime = Double.POSITIVE_INFINITY
    private var maxTime = Double.NEGATIVE_INFINITY
    private val trackEdges = HashMap<Int, AudiobookSync.TrackEdges>()
    private val trackShifts = HashMap<Int, Int>()
    private val firedEdges = HashSet<String>()
    private var armed = false
    private var retryCount = 0
    private var bounds: Pair<Double, Double>? = null
    private var attempts = 0
    private var highlightJob: Job? = null
    private var syncJob: Job? = null
    private var sweepJob: Job? = null
    private var pendingAnchor = false
    // A request that arrived while a launch was still loading.
    private var lastSpot: Pair<ReadPosition, Boolean>? = null
    private var seekJob: Job? = null
    private var seekCount = 0
    private var turnJob: Job? = null
    private var paused = false
    private var lastTrack = 0
    private var lastPage = 0
    // Words heard at a track's start before any of them was placed, by track.
    private val pendingCounts = HashMap<Int, Int>()
    // Listens in a row that heard plenty of words but placed none.
    private var mismatches = 0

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

    fun isReady(): Boolean = audiobookSync?.let { isReady(it, files) } ?: false

    // Clear the error and re-place the reading at the current playback spot.
    fun retry() {
        _error.value = null
        paused = false
        minTime = Double.POSITIVE_INFINITY
        maxTime = Double.NEGATIVE_INFINITY
        // Without a session, a page or an index, only the error and bounds are cleared; nothing is
        // re-placed.
        val (_, page) = playback.currentSession ?: return
        if (page == null) return
        val syncIndex = audiobookSync ?: return
        val spot = syncIndex.audioSpotToTime(
            AudioSpot(if (page.chapterIndex > 1) page.segmentIndex else 0, page.position)
        )
        runAfterClear { scope.launch { placeAt(spot, 8.0, 25.0, true) } }
    }

    fun clearError() {
        _error.value = null
    }

    // Pair the given audio with the book being read and start playback at
    // the spot matching `position`.
    fun startReading(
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
        val pick = BookPairing(record, book, epub, audio.first, audio.second)
        clearSession()
        mutableState.value = pick
        _active.value = true
        pendingAnchor = true
        setActiveRecord(record)
        val startedAt = System.currentTimeMillis()
        scope.launch {
            val fresh = loadAndVerify(pick, true)
            // A newer launch replaces the selection while this one suspends, so every check after
            // a suspension stops a stale launch before it touches playback.
            if (mutableState.value != pick) return@launch
            val installed = audiobookSync
            // A caller's covered range is applied only when the installed index has none, and is
            // then persisted.
            if (covered != null && installed != null && installed.coverage == null) {
                audiobookSync = copySync(installed, covered)
                saveCurrent()
            }
            val target = resolveSpot(position)
            var audioSpot: AudioSpot? = null
            val sync = audiobookSync
            if (sync != null) {
                val textSpot = toSpot(target, sync)
                // Budget left after loading. With startTime 3000 and 1200 ms spent, placement gets
                // 1800 ms; at zero or below it is skipped. The default Long.MAX_VALUE leaves it
                // effectively unbounded.
                val remaining = startTime - (System.currentTimeMillis() - startedAt)
                // Timed placement runs only when installSelection returns true; it listens again,
                // up to three times, until the words are heard near the spot.
                if (fresh && remaining > 0L) {
                    withTimeoutOrNull(remaining) { ensureSpotPlaced(sync.textSpotToOffset(textSpot)) }
                }
                // Read again rather than reusing `sync`, so the audio spot comes from whatever
                // index is installed after placement.
                val latest = audiobookSync
                audioSpot = latest?.textSpotToAudioSpot(textSpot)
                if (audioSpot != null && latest != null) {
                    bounds = latest.audioSpotToTime(audioSpot) to latest.textSpotToOffset(textSpot)
                }
            }
            if (mutableState.value != pick) return@launch
            val control = playback.syncToSpot(pick.audioRecord, pick.audioFile, audioSpot)
            // Set false only once the audio is loaded for a selection that is still current.
            _active.value = false
            if (mutableState.value != pick) return@launch
            if (control != null) scheduleAt(control, control.position)
            pendingAnchor = false
            // A request queued during loading is cleared before replay, so it runs at most once.
            lastSpot?.let { (request, flag) ->
                lastSpot = null
                selectTarget(request, flag)
            }
        }
    }

    enum class Placement {
        placed,
        nothingFound,
        cannot,
    }

    private class SyncPlan(
        val session: PageTextCache,
        val sync: AudiobookSync?,
        val files: List<File>,
        val index: Int,
    )

    fun startBatch(
        pairs: List<Pair<BookRecord, BookFile>>,
        record: BookRecord,
        file: BookFile,
        bookFile: File,
        position: ReadPosition,
    ) {
        // An empty list leaves all state untouched.
        val first = pairs.firstOrNull() ?: return
        // A single member needs no matching, so it starts synchronously.
        if (pairs.size == 1) {
            startReading(first, record, file, bookFile, position)
            return
        }
        playback.reset()
        val pairing = BookPairing(record, file, bookFile, first.first, first.second)
        reset()
        mutableState.value = pairing
        busy.value = true
        scope.launch {
            val (winner, coverage) = findBestMatch(pairs, record, file, bookFile, position.chapter)
            // A newer startBatch or switchTo may have replaced the pairing while matching ran, so
            // a stale result is dropped instead of starting the wrong member.
            if (mutableState.value != pairing) return@launch
            busy.value = false
            startReading(pairs[winner], record, file, bookFile, position, coverage)
        }
    }

    /**
     * False until a sync is loaded.
     */
    fun covers(position: ReadPosition): Boolean = audiobookSync?.containsIndex(position.chapter) ?: false

    /**
     * Picks the member whose audio covers [chapter]. Failing that, when every member has a
     * distinct part number and a positive weight, the chapters are spread over the members in
     * part order; otherwise the first member without a known range (or the first member) wins.
     */
    private suspend fun findBestMatch(
        pairs: List<Pair<BookRecord, BookFile>>,
        record: BookRecord,
        file: BookFile,
        bookFile: File,
        chapter: Int,
    ): Pair<Int, IntRange?> {
        val weights = ArrayList<Double>()
        val uncovered = ArrayList<Int>()
        var anchors: List<AudiobookSync.Anchor> = emptyList()
        var chapters: List<AudiobookSync.TextChapter> = emptyList()
        pairs.forEachIndexed { index, pair ->
            val sync = prepareSync(BookPairing(record, file, bookFile, pair.first, pair.second))?.sync
            if (sync == null) {
                weights.add(0.0)
                return@forEachIndexed
            }
            anchors = sync.anchors
            chapters = sync.chapters
            weights.add(sync.weight)
            val coverage = sync.coverage
            if (coverage != null) {
                // A member whose own coverage holds the chapter wins at once, and no range is
                // returned because its sync already knows its coverage.
                if (chapter in coverage) return index to null
            } else {
                uncovered.add(index)
            }
        }
        val partNumbers = pairs.map { partNumber(it) }
        // Spreading chapters by part needs anchors from some synced member, a distinct non-null
        // part number for every member, and a positive weight for each; one failed prepareSync
        // adds 0.0 and disables it.
        if (anchors.isNotEmpty() &&
            partNumbers.all { it != null } && partNumbers.toSet().size == partNumbers.size &&
            weights.all { it > 0.0 }
        ) {
            val order = pairs.indices.sortedBy { partNumbers[it] }
            val ranges = AudiobookSync.rangesFor(order.map { weights[it] }, chapters)
            order.forEachIndexed { position, index ->
                if (position in ranges.indices) {
                    val range = ranges[position]
                    if (chapter in range) return index to range
                }
            }
        }
        // With no covering or spread match, the first member lacking a known range wins, else
        // index 0.
        return (uncovered.firstOrNull() ?: 0) to null
    }

    private fun partNumber(pair: Pair<BookRecord, BookFile>): Int? = EditionGrouper.partNumber(pair)

    /**
     * For example, "dir/part1.mp3?x=1" gives "part1.mp3".
     */
    private fun fileName(file: BookFile): String = file.url.substringBefore('?').substringAfterLast('/')

    fun segmentsFor(record: BookRecord): List<AudiobookVersion> =
        EditionGrouper.groupEditions(playback.listBookFiles(record))

    fun resolve(record: BookRecord): AudiobookVersion? {
        val editions = segmentsFor(record)
        return EditionGrouper.selectGroup(
            editions,
            playback.getBookmark(record),
            playback.currentSession?.first,
            LastListenedRef(playback),
        )
    }

    fun saveSource(source: String, record: BookRecord) {
        playback.setBookmark(record, source)
    }

    fun findPairsFor(record: BookRecord): List<Pair<BookRecord, BookFile>> =
        resolve(record)?.members ?: emptyList()

    suspend fun resumeFrom(record: BookRecord) {
        val first = findPairsFor(record).firstOrNull() ?: return

        val opened = playback.findAudioFile(record)
        if (opened != null) {
            val lastOpened = playback.getLastOpenedTime(record) ?: 0L
            val durationMs = playback.getDurationMillis(first.first) ?: 0L
            val progress = playback.getProgress(record, opened.first)
            // The text position is resumed only when saved progress exists and this check passes;
            // otherwise audio is seeked on the first member.
            if (lastOpened > durationMs && (progress.page > 0 || progress.scroll > 0.0)) {
                val resume = ReadPosition.FractionPosition(progress.page, progress.scroll)
                startReading(first, record, opened.first, opened.second, resume)
                return
            }
        }

        playback.syncToSpot(first.first, first.second, null)
    }

    fun switchTo(record: BookRecord, file: BookFile, bookFile: File) {
        val current = playback.currentSession?.first ?: return
        val match = playback.listBookFiles(record).firstOrNull { it.first.id == current.id } ?: return

        val (newer, newerVariant) = match.first to match.second
        val pairing = BookPairing(record, file, bookFile, newer, newerVariant)
        // Reselecting the active pairing would otherwise reset progress for nothing.
        if (mutableState.value == pairing) return
        reset()
        mutableState.value = pairing
        setActiveRecord(record)
        scope.launch {
            loadAndVerify(pairing)

            val heard = playback.currentSession?.second
            // The pairing may have changed during loadAndVerify, so the heard position is only
            // reapplied if it is still current.
            if (mutableState.value == pairing && heard != null) {
                clearSession()
                scheduleAt(heard, heard.position)
            }
        }
    }


    fun startReading(audio: Pair<BookRecord, BookFile>, record: BookRecord, file: BookFile, coverPath: File) {
        playback.reset()
        val chosen = BookPairing(record, file, coverPath, audio.first, audio.second)
        reset()
        mutableState.value = chosen
        setActiveRecord(record)
        busy.value = true
        scope.launch {
            loadAndVerify(chosen)
            // A newer startReading call may have replaced the selection while loading; this stale
            // coroutine then stops without touching the flags.
            if (mutableState.value != chosen) return@launch
            val goto = playback.syncToSpot(chosen.audioRecord, chosen.audioFile, null)
            busy.value = false
            // The selection is checked again because syncToSpot suspends and the pairing can change
            // meanwhile.
            if (mutableState.value == chosen && goto != null) {
                clearSession()
                scheduleAt(goto, goto.position)
            }
        }
    }

    fun selectTarget(request: ReadPosition, immediate: Boolean = true) {
        // While pending, only the latest requested spot and its flag are kept, overwriting any
        // earlier one, and no search is started.
        if (pendingAnchor && mutableState.value != null) {
            lastSpot = request to immediate
            val pair = playback.currentSession
            val second = pair?.second
            if (second != null && second.isFinished) second.pause()
            return
        }
        val pairing = mutableState.value ?: return
        if (audiobookSync == null) return
        val pair = playback.currentSession ?: return
        val record = pair.first
        val player = pair.second
        // Requests are ignored when the current session plays a different audio record than the
        // selected pairing.
        if (record.id != pairing.audioRecord.id) return
        // Cancelling both jobs keeps at most one search and one retry running.
        highlightJob?.cancel()
        retryJob?.cancel()
        retryJob = null
        if (player.isFinished) player.pause()
        busy.value = true
        val settled = Ref.BooleanRef()
        val job = scope.launch {
            // settleJob runs alongside the search; once it sets settled, the nudging loop stops at its
            // next check.
            val settleJob = launch { SettleDelay(settled).runSettleDelay(this) }
            val target: ReadPosition = resolveSpot(request)
            val sync = audiobookSync
            if (mutableState.value == pairing && sync != null) {
                val textSpot = toSpot(target, sync)
                val textOffset = sync.textSpotToOffset(textSpot)
                var nudges = 0
                // Nudge playback toward the text position, at most three times, while no heard anchor lies near it.
                var nudging = (nudges < 3) && (files.isNotEmpty() && !isReady() &&
                    (audiobookSync?.anchors?.none {
                        // A heard anchor within 300 text units of the target counts as already
                        // close enough.
                        it.heard && abs(it.text - textOffset) < 300.0
                    } ?: false))
                while (true) {
                    if (nudging) {
                        val currentSync = audiobookSync
                        if (currentSync != null) {
                            val audioTime = currentSync.mapTextToAudio(textOffset)
                            if (!settled.element) {
                                val placement = placeAt(audioTime, 8.0, 25.0, true)
                                if (mutableState.value != pairing) return@launch
                                // Only a successful placement loops again; nothingFound or cannot
                                // ends the nudging.
                                if (placement == Placement.placed) {
                                    nudges++
                                    nudging = (nudges < 3) && (files.isNotEmpty() && !isReady() &&
                                        (audiobookSync?.anchors?.none {
                                            it.heard && abs(it.text - textOffset) < 300.0
                                        } ?: false))
                                    continue
                                } else {
                                    break
                                }
                            } else {
                                break
                            }
                        } else {
                            break
                        }
                    } else {
                        break
                    }
                }
                settleJob.cancel()
                val currentSync = audiobookSync
                if (currentSync != null) {
                    val currentSession = playback.currentSession
                    val currentPlayer = currentSession?.second
                    if (currentPlayer != null && mutableState.value == pairing) {
                        val spot = currentSync.textSpotToAudioSpot(textSpot)
                        bounds = Pair(currentSync.audioSpotToTime(spot), textOffset)
                        busy.value = false
                        advancePlayer(currentPlayer, spot, immediate)
                    }
                }
            }
        }
        highlightJob = job
        // Fallback: if the search still runs after 14 s, jump to the estimated spot.
        scope.launch {
            delay(14000L)
            // The fallback acts only if this search is still the play job, still busy, and the
            // selection is unchanged.
            if (highlightJob == job && busy.value && mutableState.value == pairing) {
                val currentSync = audiobookSync
                if (currentSync != null) {
                    val currentSession = playback.currentSession
                    val currentPlayer = currentSession?.second
                    if (currentPlayer != null) {
                        job.cancel()
                        busy.value = false
                        // This uses the raw requested position, because findSpot's result may
                        // not exist yet.
                        val spot = currentSync.textSpotToAudioSpot(toSpot(request, currentSync))
                        advancePlayer(currentPlayer, spot, immediate)
                    }
                }
            }
        }
    }

    fun runAfterClear(function: () -> Unit) {
        val pairing = mutableState.value ?: return
        cacheDir?.let {
            File(it, cacheName(pairing, playback.listSpots(pairing.audioRecord, pairing.audioFile))).delete()
        }
        val pair = playback.currentSession
        // Finished is read before reset, which may change the session state.
        val finished = pair?.second?.isFinished ?: false
        playback.reset()
        // Unless playback had finished, the callback runs only if the session still holds the same
        // audio record.
        if (!finished) {
            val currentRecordId = playback.currentSession?.first?.id
            if (currentRecordId != pairing.audioRecord.id) return
        }
        function()
    }

    fun resumePlayback() {
        val player = playback.currentSession?.second ?: return
        if (player.isPlaying && !player.isFinished) player.pause()
    }

    private suspend fun advancePlayer(player: PlaybackControl, spot: AudioSpot, immediate: Boolean) {
        // Seeking to another track happens only when there is more than one chapter and the track
        // differs.
        if (player.chapterIndex > 1 && spot.track != player.segmentIndex) {
            player.seekTo(spot.track, immediate)
        }
        // Starts 0.3 s early, clamped at zero: time 5.0 gives 4.7, time 0.2 gives 0.0.
        player.seek(maxOf(0.0, spot.time - 0.3))
        if (immediate && player.isPlaying && !player.isFinished) player.pause()
    }


    fun reset() {
        spotJob?.cancel()
        spotJob = null
        alignJob?.cancel()
        alignJob = null
        aligning = false
        sweepJob?.cancel()
        sweepJob = null
        pendingAnchor = false
        lastSpot = null
        retryJob?.cancel()
        retryJob = null
        downloadJob?.cancel()
        downloadJob = null
        mutableState.value = null
        mutableProgress.value = null
        mutableFollowing.value = false
        armed = false
        bounds = null
        minTime = Double.POSITIVE_INFINITY
        busy.value = false
        _error.value = null
        mutableSearching.value = false
        mutableRetrying.value = false
        retryCount = 0
        trackEdges.clear()
        trackShifts.clear()
        firedEdges.clear()
        bookLayout = null
        audiobookSync = null
        files = emptyList()
        chapterSegments.clear()
        pendingChapters.clear()
        maxTime = Double.NEGATIVE_INFINITY
    }

    fun incrementAttempts() {
        attempts++
    }

    fun decrementAttempts() {
        // Never goes below zero. reset leaves this counter unchanged.
        attempts = max(0, attempts - 1)
    }

    suspend fun findNextSpot(record: BookRecord, file: BookFile, path: File, lastMillis: Long?, current: ReadingProgress): ListenedPlace? {
        if (mutableState.value != null) return null
        val edition = findPairsFor(record).firstOrNull() ?: return null
        if (playback.currentSession?.first?.id == edition.first.id) return null
        val total = playback.getDurationMillis(edition.first) ?: return null
        // A missing lastMillis counts as 0. A recording no longer than it is skipped.
        if (total <= (lastMillis ?: 0L)) return null
        val saved = playback.getProgress(edition.first, edition.second)
        // Without saved page or scroll there is no listening place to offer.
        if (saved.page <= 0 && saved.scroll <= 0.0) return null

        val plan = prepareSync(BookPairing(record, file, path,
            edition.first,
            edition.second)) ?: return null
        val alignment = plan.sync ?: return null
        val track = if (plan.index > 1) saved.page else 0
        val trackEnd = alignment.sections.filter { it.track == track }.maxOfOrNull { it.end } ?: 0.0
        // saved.scroll is a fraction of the track. Scroll 0.25 on a track ending at 400 gives 100.
        val spot = alignment.audioSpotToTextSpot(AudioSpot(track, saved.scroll * trackEnd))
        val here = toSpot(ReadPosition.FractionPosition(current.page, current.scroll), alignment)
        val ahead = abs(alignment.textSpotToOffset(spot) - alignment.textSpotToOffset(here))
        // Positions within 1,500 offset units of the current reading place are not offered.
        if (ahead <= 1_500.0) return null

        val key = plan.session.getPageKey(spot.chapter)
        return ListenedPlace(spot, key, plan.session.getPageText(spot.chapter) ?: "Chapter ${spot.chapter + 1}")
    }

    // Map a read position onto a spot in the aligned text.
    private fun toSpot(position: ReadPosition, sync: AudiobookSync): TextSpot = when (position) {
        is ReadPosition.SpotPosition -> position.spot
        is ReadPosition.FractionPosition -> {
            val chapterLength = sync.chapters.getOrNull(position.chapter)?.length
            // An unknown chapter maps to the start of the book. A fraction of 0.5 in a chapter of
            // length 2000 gives offset 1000.
            if (chapterLength == null) TextSpot(0, 0)
            else TextSpot(position.chapter, (chapterLength * position.fraction.coerceIn(0.0, 1.0)).toInt())
        }
        is ReadPosition.PagePosition -> TextSpot(position.chapter, position.from)
        is ReadPosition.WordPosition -> TextSpot(position.chapter, position.offset)
    }

    private suspend fun resolveSpot(position: ReadPosition): ReadPosition {
        val layout = bookLayout ?: return position
        // These kinds are converted later by toSpot, not through the layout.
        if (position is ReadPosition.SpotPosition || position is ReadPosition.FractionPosition) return position
        val chapter = position.chapter
        // An out-of-range chapter is returned unchanged rather than looked up.
        if (chapter < 0 || chapter >= layout.pageCount) return position
        val offset = withContext(dispatcher) { ChapterIndexLoader(layout, chapter, position).runChapterLookup(this) }
        if (offset != null) return ReadPosition.SpotPosition(TextSpot(chapter, offset))
        return position
    }

    // Restarts following the player of the current session, if it has one.
    private fun restartSpotJob() {
        spotJob?.cancel()
        val session = playback.currentSession ?: return
        val control = session.second ?: return
        spotJob = scope.launch {
            // Runs until cancelled; delay is the cancellation point.
            while (true) {
                updatePosition(control, control.position)
                delay(pollIntervalMillis)
            }
        }
    }

    // Moves on to the next text chapter when one is left and more than one recording pairs
    // with the book.
    private fun advanceChapter() {
        val pairing = mutableState.value ?: return
        val coverage = audiobookSync?.coverage ?: return
        val chapters = audiobookSync?.chapters ?: return
        val next = coverage.last + 1
        // If coverage already reaches the last chapter, nothing is started.
        if (next >= chapters.size) return
        val candidates = findPairsFor(pairing.textRecord)
        if (candidates.size <= 1) return
        startBatch(candidates, pairing.textRecord, pairing.textFile, pairing.textPath,
            ReadPosition.SpotPosition(TextSpot(next, 0)))
    }

    // Follows a playback position: keeps playback inside the track edges, publishes the heard
    // place in the text and extends the aligned window ahead of it.
    internal fun updatePosition(control: PlaybackControl, position: Double) {
        val sync = audiobookSync ?: return
        val layout = bookLayout ?: return
        val pairing = mutableState.value ?: return
        if (!control.isPlaying) return

        val track = if (control.chapterIndex > 1) control.segmentIndex else 0
        val edges = trackEdges[track]

        if (control.isFinished && edges != null) {
            val begin = edges.begin
            // firedEdges.add returns false once a key is present, so each edge seeks at most once
            // per track until reset.
            if (begin != null && position < begin - 1 && firedEdges.add("b$track")) {
                // Seeking lands 0.3 s before the begin edge, clamped at zero, so the next tick is
                // not still more than 1 s early.
                control.seek(max(0.0, begin - 0.3))
                return
            }
            val end = edges.end
            if (end != null && position > end + 0.3 && firedEdges.add("e$track")) {
                // If another track follows, the seek runs in a coroutine. On the last track,
                // playback jumps to the end.
                if (track + 1 < control.chapterIndex) {
                    scope.launch { control.seekAfter(track) }
                } else {
                    control.seek(control.duration)
                }
                return
            }
        }

        val audioTime = sync.audioSpotToTime(AudioSpot(track, position))
        val mapped = sync.mapAudioToText(audioTime)
        val last = bounds
        // Keep the text from stepping back briefly while playback moves forward.
        val textTime = if (last != null && audioTime >= last.first - 1
            && mapped < last.second && last.second - mapped < 2_000.0
        ) last.second else mapped
        bounds = Pair(audioTime, textTime)
        val spot = sync.offsetToTextSpot(textTime)
        val pieces = chapterSegments[spot.chapter]
        // Takes the last piece that starts at or before the spot. A spot before every piece uses
        // the first piece.
        val piece = pieces?.lastOrNull { it.offset <= spot.offset } ?: pieces?.firstOrNull()
        // The chapter's pieces are not loaded yet, so this tick falls back to the raw spot offset.
        if (pieces == null) prefetch(spot.chapter, layout)

        val absOffset = piece?.offset ?: spot.offset
        val repeat = piece?.length ?: 1
        val heard = HeardPlace(
            pairing.textRecord.id,
            pairing.textFile.formatName,
            SpokenPlace(spot.chapter,
                layout.getPageKey(spot.chapter),
                absOffset,
                repeat,
                spot.offset),
        )
        if (heard != mutableProgress.value) mutableProgress.value = heard

        // minTime..maxTime is the audio window already extended. The infinite starting values make
        // every time fall outside it until the first extension.
        if (attempts > 0 && control.isFinished && retryJob == null && files.isNotEmpty() && !armed) {
            val inside = audioTime >= minTime - 2 && audioTime <= maxTime + 2
            // The window is extended when playback leaves it (with 2 seconds of slack) or comes
            // within 25 seconds of its end. With maxTime 100, audioTime 80 and spanEndAt(100) =
            // 140, maxTime becomes 140.
            if (!inside || maxTime - audioTime < 25.0) {
                val start = if (inside) maxTime else audioTime
                val next = sync.spanEndAt(start)
                // A span end less than 5 seconds ahead does not count as progress, so the search
                // is handed to advanceTo instead.
                if (next != null && next - start > 5.0) {
                    if (!inside) minTime = start
                    maxTime = next
                } else {
                    launchSequenced { placeAt(start, 0.0, 30.0, false) }
                }
            }
        }
    }

    // Runs one job at a time; a newer call cancels the one before it.
    private fun launchSequenced(function: suspend () -> Unit) {
        retryJob?.cancel()
        sequence++
        val id = sequence
        retryJob = scope.launch {
            try {
                function()
            } finally {
                if (sequence == id) retryJob = null
            }
        }
    }

    // Stops following the playback that was followed before: the next one starts afresh.
    private fun clearSession() {
        spotJob?.cancel()
        spotJob = null
        bounds = null
        firedEdges.clear()
        finishedFlow.value = false
    }

    // Follows [control] from [position]: publishes the place heard now, then keeps polling it.
    private fun scheduleAt(control: PlaybackControl, position: Double) {
        updatePosition(control, position)
        spotJob?.cancel()
        spotJob = scope.launch { ActivityPoller(control, this@ReadAlongCenter).runActivityLoop(this) }
    }

    // Stops the followed playback: it reached the end of the last track. pause() is the player's
    // play/pause toggle, so a player that has stopped there already is left stopped.
    internal fun invokeStopPlayback() {
        playback.currentSession?.second?.takeIf { it.isFinished }?.pause()
    }

    // Whether listening for this book is over: nothing selected, or read-along turned off for it.
    private fun isDone(): Boolean = mutableState.value == null || !_enabled.value

    // Saves what a listen changed and shows the heard place again under the new anchors.
    private fun publishPlacement() {
        saveCurrent()
        bounds = null
        playback.currentSession?.second?.let { updatePosition(it, it.position) }
    }

	/** Loads the text of a page in the background, keeping only the pages near it. */
	private fun prefetch(index: Int, session: PageTextCache) {
		// Set.add returns false when this page is already loading, so each page is loaded by only
		// one job at a time.
		if (!pendingChapters.add(index)) return
		scope.launch {
			val list = withContext(dispatcher) {
				ChapterListLoader(session, index).runChapterListLoad(this)
			}
			// The book may have changed while the text loaded; a list from an older layout is
			// dropped, not cached.
			if (bookLayout !== session) return@launch
			chapterSegments[index] = list
			// Past six cached pages, only pages within two of this one are kept: loading page 10
			// keeps 8 through 12.
			if (chapterSegments.size > 6) chapterSegments.keys.filter { abs(it - index) > 2 }
				.forEach { chapterSegments.remove(it) }
			pendingChapters.remove(index)
		}
	}

	/** Listens to the audio around [seconds] and places it in the text, reporting the outcome. */
	internal suspend fun placeAt(
		seconds: Double,
		slack: Double,
		span: Double,
		disfluent: Boolean
	): Placement {
		val sync = audiobookSync ?: return Placement.cannot
		val layout = bookLayout ?: return Placement.cannot
		if (files.isEmpty()) return Placement.cannot
		// The audio spot is taken slack seconds early, never before zero.
		val spot = sync.timeToAudioSpot(max(0.0, seconds - slack))
		if (spot.track !in files.indices) {
			// Heard past the last track: note how far it goes.
			maxTime = max(maxTime, seconds + span)
			return Placement.cannot
		}
		val words = sync.audioSpotToTextSpot(sync.timeToAudioSpot(seconds)).chapter
		// Candidate pages run two either side of the word's page, clamped to the book: word page
		// 10 gives pages 8 to 12.
		val near = (max(0, words - 2)..max(0, min(layout.pageCount - 1, words + 2))).toList()
		val chapter = sync.trackDurations.getOrElse(spot.track) { 0.0 }
		// The listen lasts at least one second and never runs past the track: slack 2 and span 8
		// with 5 seconds left give 5.
		val length = max(1.0, min(slack + span, chapter - spot.time))
		val file = files[spot.track]
		val bookName = sync.title ?: layout.resolvedKey
		val trackStart = sync.audioSpotToTime(AudioSpot(spot.track, 0.0))
		val result = engine.align(
			file,
			spot.time,
			length,
			bookName,
			isDone()
		)
		// Only words that were actually heard are looked up in the text.
		var anchors: List<AudiobookSync.Anchor> = emptyList()
		if (result is HeardResult.Heard && result.words.isNotEmpty()) {
			withContext(dispatcher) {
				val found = Ref.ObjectRef<List<AudiobookSync.Anchor>>().apply { element = emptyList() }
				AnchorResolver(found, this@ReadAlongCenter, result, near, layout, sync, trackStart, disfluent, seconds)
					.runAnchorResolve(this)
				anchors = found.element
			}
		}
		// Results are discarded once the job is cancelled or the book changes during the listen.
		if (!coroutineContext.isActive || bookLayout !== layout) return Placement.cannot
		val from = trackStart + spot.time
		val to = from + length
		// Extend the heard window when this listen joins it, else start a new one.
		if (from >= minTime - 2 && from <= maxTime + 2) maxTime = max(maxTime, to)
		else {
			minTime = from
			maxTime = to
		}
		return when (result) {
			HeardResult.NotAllowed -> {
				armed = true
				postNotice(engine.permissionNotice())
				Placement.cannot
			}

			is HeardResult.Unsupported -> {
				armed = true
				val tag = sync.title ?: layout.resolvedKey
				val language = languageName(tag)
				if (engine !== NoSpeechRecognizer) postNotice(
					engine.normalize(
						language,
						isDone()
					)
				)
				if (!isDone() && engine.isSupported()) {
					_pendingDownload.value = true
				}
				Placement.cannot
			}

			is HeardResult.CannotStart -> {
				armed = true
				postNotice(
					"Speech recognition does not start on this device, so the audiobook is " +
						"placed by its chapters, which may be some way from the words said. " +
						"You can turn the pages yourself instead."
				)
				Placement.cannot
			}

			is HeardResult.Failed -> Placement.nothingFound

			is HeardResult.Heard -> {
				val heard = result.words
				audiobookSync?.addSpan(from, to)
				// Count listens that hear plenty of words but find none of them in the text.
				if (anchors.isEmpty() && heard.size >= 10) mismatches += 1
				else if (anchors.isNotEmpty()) mismatches = 0
				// Equality, not at-least, posts the notice once per run of mismatches.
				if (mismatches == MISMATCH_LIMIT) {
					postNotice(
						"The words said in the audiobook are not found in this book (is it in another " +
							"language, or of another edition?), so it is placed by its chapters. You can " +
							"turn the pages yourself instead."
					)
				}
				// Anchor times become offsets within the track, matching spot.time.
				val offsets = anchors.map { it.audio - trackStart }
				recordEdges(spot.track, heard, offsets, spot.time, spot.time + length, chapter)
				if (anchors.isEmpty()) {
					// The placement is published even without anchors, since the heard span has
					// just been marked.
					publishPlacement()
					return Placement.nothingFound
				}
				audiobookSync?.addAnchors(anchors)
				audiobookSync?.refine(seconds, 300.0, 3.0)
				publishPlacement()
				Placement.placed
			}
		}
	}

	/** The language a book is said to be in, as it reads for a person. */
	private fun languageName(tag: String?): String = tag
		?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }
		?.takeIf { it.isNotEmpty() } ?: "this language's"

	/**
	 * Records where the track's text begins and ends, from what was heard near the
	 * track's start and at its end.
	 */
	private fun recordEdges(
		track: Int,
		heard: List<TranscriptAligner.TimedWord>,
		offsets: List<Double>,
		start: Double,
		end: Double,
		chapter: Double
	) {
		val entry = trackEdges[track]
		val known = entry?.begin
		/**
		 * A begin edge is sought only for a listen from the track's first second, or one
		 * continuing a pending count within its first 120 seconds.
		 */
		if (known == null && (start < 1.0 || pendingCounts[track] != null && start < 120.0)) {
			val earlier = pendingCounts[track] ?: 0
			if (offsets.isEmpty()) pendingCounts[track] = earlier + heard.size
			else {
				pendingCounts.remove(track)
				// Words heard by earlier listens that found nothing count against the allowance.
				val seconds = SpeedRateFinder.findEdge(
					heard, offsets, max(0, 4 - earlier)
				)
				if (seconds != null) {
					val backCounted = trackEdges[track] ?: AudiobookSync.TrackEdges()
					trackEdges[track] = backCounted.copy(begin = seconds)
					saveEdges()
				}
			}
		}
		/**
		 * An end edge is sought only when the listen reaches within one second of the track's end.
		 */
		if (end >= chapter - 1) {
			val seconds = SpeedRateFinder.findEdge(heard, offsets)
			if (seconds != null) {
				val entry = trackEdges[track] ?: AudiobookSync.TrackEdges()
				trackEdges[track] = entry.copy(end = seconds)
				saveEdges()
			}
		}
	}

	private fun saveEdges() {
		audiobookSync?.trackEdges = trackEdges.toMap()
	}

	/** Say what happened, and open the notice for a person. */
	private fun postNotice(text: String?) {
		// Without a selected book the notice is dropped; excluded books get none.
		val book = mutableState.value ?: return
		if (!isExcluded(book.textRecord)) {
			_error.value = text
			_active.value = true
		}
	}

	/** Whether the service is off for a book. */
	fun isExcluded(record: BookRecord): Boolean =
		record.key in choices.turnedByHand

	private fun setActiveRecord(record: BookRecord) {
		_enabled.value = !isExcluded(record)
		_activeRecords.value += 1
	}

	fun setEnabled(value: Boolean) {
		_enabled.value = value
		if (!value) {
			_error.value = null
			_active.value = false
			_pendingDownload.value = false
		}
		// Without a selected book the state changes but no choice is saved.
		val key = mutableState.value?.textRecord?.key ?: return
		val pairing = choices
		val excluded = if (value) pairing.turnedByHand - key else pairing.turnedByHand + key
		saveChoices(pairing.copy(turnedByHand = excluded))
	}

	fun refreshEnabled(record: BookRecord) {
		_enabled.value = !isExcluded(record)
	}

	fun disable() {
		setEnabled(false)
	}

    /**
     * Loads the sync for [pairing] and installs it if [pairing] is still the current request.
     * The first attempt is bounded by [startTime] when [timed] is set; if it yields nothing,
     * the full preparation is tried.
     *
     * Returns true only when the first attempt produced the plan.
     */
    private suspend fun loadAndVerify(pairing: BookPairing, timed: Boolean = false): Boolean {
        val first = if (timed) withTimeoutOrNull(startTime) { prepareCheckedSync(pairing) }
            else prepareCheckedSync(pairing)
        // If the first attempt gives nothing, the full preparation runs; false only when both give
        // nothing.
        val plan = first ?: prepareSync(pairing) ?: return false
        // A newer pairing may have been requested while loading; installing this plan would
        // overwrite it, so it is dropped.
        if (mutableState.value != pairing) return false
        bookLayout = plan.session
        audiobookSync = plan.sync
        files = plan.files
        // Cached segments and edges belong to the previous sync, so they are cleared before the
        // new edges go in.
        chapterSegments.clear()
        pendingChapters.clear()
        trackEdges.clear()
        plan.sync?.trackEdges?.let { trackEdges.putAll(it) }
        scheduleSync(pairing)
        // The fallback plan is still installed above, yet this reports false because the first
        // attempt gave nothing.
        return first != null
    }

    /**
     * Starts a background job that splits the pauses in the audio files and aligns the
     * sync's anchors to them, unless a job is already running, the sync is already fitted or
     * there are no files.
     */
    private fun scheduleSync(pairing: BookPairing) {
        val sampler = audiobookSync ?: return
        val session = bookLayout ?: return
        if (sweepJob != null || sampler.fittedToPauses == true || files.isEmpty()) return
        val tracks = files
        val chapters = sampler.chapters
        // Start time of each track on the sync's timeline, one entry per file.
        val spots = tracks.indices.map { sampler.audioSpotToTime(AudioSpot(it, 0.0)) }
        sweepJob = scope.launch {
            val gaps = withContext(dispatcher) { PauseSplitter(tracks, spots, chapters, session, this@ReadAlongCenter).runPauseSplit(this) }
            sweepJob = null
            val built = audiobookSync
            // Apply the split only if this request is still the current one.
            if (gaps != null && mutableState.value == pairing && built != null) {
                built.alignAnchorsToPauses(gaps.first, gaps.second)
                saveCurrent()
            }
        }
    }

    /**
     * Builds anchors for [pages] by reading their text and aligning it against [words].
     */
    internal fun mergeSpans(
        words: List<TranscriptAligner.TimedWord>,
        pages: List<Int>,
        reader: PageTextCache,
        sync: AudiobookSync,
        baseAudioTime: Double,
    ): List<AudiobookSync.Anchor> {
        val fullText = StringBuilder()
        val chapterOffsets = ArrayList<Pair<Int, Int>>() // chapter -> start offset in fullText
        val wordStarts = ArrayList<Int>()
        for (chapter in pages) {
            val t = reader.loadPage(chapter)
            chapterOffsets.add(chapter to fullText.length)
            // Word starts are shifted by the chapter's base offset; each chapter is followed by a
            // newline, so a 5-character chapter puts the next one at offset 6.
            for (start in t.wordStarts) wordStarts.add(fullText.length + start)
            fullText.append(t.text).append('\n')
        }
        // Prior: where the first word should fall, to disambiguate ambiguous runs.
        val priorGuess = words.firstOrNull()?.let {
            val spot = sync.offsetToTextSpot(sync.mapAudioToText(baseAudioTime + it.time))
            // Null when the guessed chapter is not among pages, leaving the aligner without a
            // prior.
            chapterOffsets.firstOrNull { c -> c.first == spot.chapter }
                ?.let { base -> base.second + spot.offset }
        }
        val matches = TranscriptAligner.align(
            words, fullText.toString(), wordStarts, priorGuess,
        )
        // Turn each match into an anchor in the chapter that contains it.
        return matches.mapNotNull { match ->
            val chapter = chapterOffsets.lastOrNull { it.second <= match.offset } ?: return@mapNotNull null
            AudiobookSync.Anchor(
                audio = baseAudioTime + match.time,
                text = sync.textSpotToOffset(TextSpot(chapter.first, match.offset - chapter.second)),
                heard = true,
            )
        }
    }

    /** Reuses, promotes or builds the sync for a pairing; null when the book's text can't be opened. */
    private suspend fun prepareSync(pairing: BookPairing): SyncPlan? {
        val spots = playback.listSpots(pairing.audioRecord, pairing.audioFile)
        // Track files, only when every track has one.
        val files = if (spots.all { it.file != null }) spots.map { it.file!! } else emptyList<File>()
        // Opening the session may fail; then there is nothing to plan.
        val session = withContext(dispatcher) { runCatching { playback.openSession(pairing) }.getOrNull() } ?: return null
        val title = pickTitle(pairing, session.resolvedKey)
        val differ = titlesDiffer(pairing.textRecord, session.resolvedKey, title)
        val spaced = AudiobookSync.Companion.hasTitle(title)
        val trackNames = spots.map { it.name }
        val cached = loadCached(pairing, spots)
        // A saved sync is reused when it still matches the text's pages and the tracks.
        if (cached != null && cached.chapters.size == session.pageCount &&
            isReady(cached, spots.map { it.file })) {
            // This parses as (differ && title mismatch) || not yet promoted. So a stale title
            // matters only when titles differ, and a sync whose isPromoted is null or false is
            // always rebuilt and stored once.
            if (differ && cached.title != title || cached.isPromoted != true) {
                // Rebuild the chapter texts under the picked title and store the updated sync.
                val texts = withContext(dispatcher) { buildTextChapters(session, if (differ) title else null) }
                val promoted = copySync(cached, cached.coverage, spaced, trackNames, texts)
                if (differ) promoted.title = title
                promoted.isPromoted = true
                save(promoted, pairing, spots)
                return SyncPlan(session, promoted, files, spots.size)
            }
            // This is reused without writing. The copy still picks up the current spacing flag and
            // track names.
            return SyncPlan(session, copySync(cached, cached.coverage, spaced, trackNames), files, spots.size)
        }
        /**
         * Sections are built only when no saved sync matches.
         */
        val sections = playback.buildSections(pairing.audioRecord, pairing.audioFile, spots)
        // No section has any length: nothing to align against.
        if (sections.all { it.end <= it.start }) return SyncPlan(session, null, files, spots.size)
        val built = withContext(dispatcher) {
            // Chapter texts are read under the picked title only when titles differ; otherwise the
            // default (null) is used.
            val entries = buildTextChapters(session, if (differ) title else null)
            val range = AudiobookSync.Companion.rangeOf(entries, sections)
            // The covered range is clamped to the entries before the sync is built.
            val newSync = AudiobookSync(entries, sections, filterCoveredRange(range, entries), spaced,
                    trackNames = trackNames)
            if (differ) newSync.title = title
            newSync.isPromoted = true
            // With no tracks, all() is true, so the flag is set even though files is empty.
            if (spots.all { it.file != null }) newSync.allTracksOnDisk = true
            newSync
        }
        save(built, pairing, spots)
        return SyncPlan(session, built, files, spots.size)
    }

    /**
     * The language to read the text in: the reported one when the audio lists it, else the first audio
     * language the text also lists, else the first audio language; written as the text record spells it.
     */
    private fun pickTitle(pairing: BookPairing, reported: String?): String? {
        // When audio and text are the same record, the reported language stands unchanged.
        if (pairing.audioRecord.key == pairing.textRecord.key) return reported
        val audio = pairing.audioRecord.languages.mapNotNull(::normalizeText)
        if (audio.isEmpty()) return reported
        if (reported != null && normalizeText(reported) in audio) return reported
        val text = pairing.textRecord.languages.mapNotNull(::normalizeText).toSet()
        // The audio list is non-empty here because of the earlier return. With no language in
        // common, the first audio language wins.
        val shared = audio.firstOrNull { it in text } ?: audio[0]
        // If the text record doesn't list the chosen language, its normalized audio form is
        // returned as is.
        return pairing.textRecord.languages
            .firstOrNull { normalizeText(it) == shared } ?: shared
    }

    /**
     * Whether the record lists more than one language, or the picked [title] differs from the [reported] one.
     */
    private fun titlesDiffer(record: BookRecord, reported: String?, title: String?): Boolean {
        val langs = record.languages.mapNotNull(::normalizeText).toSet()
        // With more than one language this is always true. Otherwise a null reported language
        // compares as empty, and a null title never counts as differing.
        return if (langs.size > 1) true else title != null && normalizeText(title) != normalizeText(reported ?: "")
    }

    private fun buildTextChapters(
        cache: PageTextCache,
        language: String?
    ): List<AudiobookSync.TextChapter> {
        return (0 until cache.pageCount).map { page ->
            val title = cache.getPageText(page)
            val length = cache.getPageLength(page)
            val marks = cache.getMarks(page).ifEmpty { null }
            // Passages are built only when a book language is known. Empty marks and passages are
            // stored as null.
            if (language == null) {
                AudiobookSync.TextChapter(title, length, marks = marks)
            } else {
                val text = cache.loadPage(page)
                val passages = buildPassages(text, language).ifEmpty { null }
                AudiobookSync.TextChapter(title, length, passages, marks)
            }
        }
    }

    private fun buildPassages(
        pageData: PageTextCache.PageData,
        bookLanguage: String
    ): List<AudiobookSync.Passage> {
        val mainLang = normalizeText(bookLanguage)
        val result = mutableListOf<AudiobookSync.Passage>()
        var lastWasGrab = false

        for (line in pageData.layout(bookLanguage, true)) {
            val language = line.language
            // A line without a language counts as the main language and ends any run.
            val isGrab = language != null && normalizeText(language) != mainLang

            if (isGrab) {
                val last = result.lastOrNull()
                // Consecutive other-language lines merge into one passage. maxOf keeps a shorter
                // later line from shrinking it.
                if (lastWasGrab && last != null) {
                    result[result.size - 1] =
                        last.copy(end = maxOf(last.end, line.end))
                } else {
                    result += AudiobookSync.Passage(line.offset, line.end)
                }
                lastWasGrab = true
            } else {
                lastWasGrab = false
            }
        }

        return result
    }

    private fun filterCoveredRange(
        covered: IntRange?,
        chapters: List<AudiobookSync.TextChapter>
    ): IntRange? {
        if (covered == null) return null
        // Negative lengths count as zero. For lengths 100, 200 and 700 with 0..1 covered, 700/1000
        // = 0.7, so the range is kept. A zero total always gives null.
        val totalLength = chapters.sumOf { it.length.coerceAtLeast(0).toLong() }
        val uncoveredLength = chapters.indices
            .filterNot { it in covered }
            .sumOf { chapters[it].length.coerceAtLeast(0).toLong() }
        // A range that leaves less than a tenth of the text out is not kept.
        return covered.takeIf {
            totalLength > 0 && uncoveredLength.toDouble() / totalLength >= 0.1
        }
    }

    private fun copySync(
        sync: AudiobookSync,
        coverage: IntRange?,
        unspacedAsked: Boolean? = null,
        trackNames: List<String>? = null,
        chapters: List<AudiobookSync.TextChapter>? = null
    ): AudiobookSync {
        val copy = AudiobookSync(
            chapters = chapters ?: sync.chapters,
            sections = sync.sections,
            coverage = coverage,
            unspacedAsked = unspacedAsked ?: (sync.unspacedAsked == true),
            trackNames = trackNames ?: sync.trackNames.orEmpty()
        )
        copy.mergeFrom(sync)
        copy.heardChecked = sync.heardChecked
        copy.title = sync.title
        copy.allTracksOnDisk = sync.allTracksOnDisk
        copy.isPromoted = sync.isPromoted
        // Only heard anchors whose chapter lies in the new coverage carry over.
        val kept = sync.anchors.filter { anchor ->
            anchor.heard && copy.containsIndex(sync.offsetToTextSpot(anchor.text).chapter)
        }
        copy.applyAnchors(kept)
        sync.spans?.forEach { copy.addSpan(it.start, it.end) }
        copy.trackEdges = sync.trackEdges
        return copy
    }

    /**
     * Sync plan from [prepareSync], finished with a heard pass when the sync has not been
     * checked yet: samples near the start and the end of the audio are matched to the text
     * to set the covered chapters and the anchors, and the result is saved.
     */
    private suspend fun prepareCheckedSync(pairing: BookPairing): SyncPlan? {
        val plan = prepareSync(pairing) ?: return null
        val sync = plan.sync ?: return plan
        if (sync.heardChecked == true
            || plan.files.isEmpty()
            || armed
            || sync.matchedAnchors != null
            || sync.isMostlyUnspaced()
        ) return plan

        val result = matchAnchors(plan.session, sync, plan.files)
        // Nothing is written and heardChecked stays unset, so a later call may listen again.
        if (!result.answered) return plan

        // The heard range replaces the coverage only after it has been trimmed.
        var fit = sync
        val covered = result.covered
        if (covered != null) {
            val coverage = filterCoveredRange(covered, sync.chapters)
            // Without a coverage change, the loaded sync itself is changed and saved.
            if (coverage != sync.coverage) fit = copySync(sync, coverage)
        }
        // Marked as checked even when no anchors were found, so it is not sampled again.
        fit.heardChecked = true
        if (result.anchors.isNotEmpty()) {
            val kept = result.anchors.filter { anchor ->
                fit.containsIndex(fit.offsetToTextSpot(anchor.text).chapter)
            }
            fit.applyAnchors(kept)
        }

        save(fit, pairing, playback.listSpots(pairing.audioRecord, pairing.audioFile))

        return SyncPlan(
            plan.session,
            fit,
            plan.files,
            plan.index
        )
    }

    private class ListenResult(
        val answered: Boolean,
        val covered: IntRange? = null,
        val anchors: List<AudiobookSync.Anchor> = emptyList()
    )

    /** Listen at the top and bottom for the book's own words, then match them back. */
    private suspend fun matchAnchors(
        pages: PageTextCache,
        sync: AudiobookSync,
        files: List<File>
    ): ListenResult {
        val total = sync.totalDuration

        /**
         * Audio of 90 s or less is not sampled, and an unanswered result leaves the sync
         * unchecked.
         */
        if (total <= 90.0) return ListenResult(false)
        val title = sync.title ?: pages.resolvedKey

        /**
         * The first sample starts at 20 s or 5% of the total, whichever is earlier, and the second
         * starts 80 s before the end. Both last 30 s. For 1000 s that gives 20 and 920; for 200 s
         * it gives 10 and 120.
         */
        val sampleWindows = listOf(
            minOf(20.0, total * 0.05) to 30.0,
            maxOf(0.0, total - 80) to 30.0
        )

        val anchors = mutableListOf<List<AudiobookSync.Anchor>>()

        for ((secondsIn, secondsLong) in sampleWindows) {
            val place = sync.timeToAudioSpot(secondsIn)
            // A sample outside the known files ends the whole pass, discarding anchors from an
            // earlier window.
            if (place.track !in files.indices) return ListenResult(false)

            // Book time at which the sampled track begins, so heard times can be placed in the
            // whole book.
            val clipStart = sync.audioSpotToTime(AudioSpot(place.track, 0.0))
            val result = engine.align(
                files[place.track],
                place.time,
                secondsLong,
                title,
                isDone()
            )

            // Setting this stops every later heard pass in prepareCheckedSync, not just this one.
            if (result is HeardResult.NotAllowed || result is HeardResult.Unsupported) {
                armed = true
                return ListenResult(false)
            }

            // Matched anchors count only when enough of the heard words found a place.
            val heard = if (result is HeardResult.Heard && result.words.isNotEmpty()) {
                val words = result.words
                val allPages = (0 until pages.pageCount).toList()
                withContext(dispatcher) {
                    val spans = mergeSpans(words, allPages, pages, sync, clipStart)
                    // A window whose matched run is too short adds an empty list, not partial
                    // anchors.
                    if (TranscriptAligner.isSufficientRun(spans.size, words.size)) spans else emptyList()
                }
            } else {
                emptyList()
            }

            anchors += heard
        }

        val allAnchors = anchors.flatten()

        /**
         * The range uses the first anchor of the first window and the last anchor of the last
         * window. If either window matched nothing, the result is still answered, but with no
         * range.
         */
        val firstMatch = anchors.firstOrNull()?.firstOrNull()
            ?: return ListenResult(true, null, allAnchors)

        val lastMatch = anchors.lastOrNull()?.lastOrNull()
            ?: return ListenResult(true, null, allAnchors)

        val first = sync.offsetToTextSpot(firstMatch.text).chapter
        val last = sync.offsetToTextSpot(lastMatch.text).chapter
        /**
         * If the end sample lands in an earlier chapter than the start sample, no range is set.
         */
        val covered = if (first <= last) first..last else null

        return ListenResult(true, covered, allAnchors)
    }

    /** Cache file name: a hash of the book pair, the text length and, for multi-track audio, the track names. */
    private fun cacheName(book: BookPairing, tracks: List<RecordingTrack>): String {
        var key = "${book.textRecord.id}|${fileKey(book.textFile)}|${book.textPath.length()}|${book.audioRecord.id}|${fileKey(book.audioFile)}"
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

    // A file's identity within its book: its address.
    private fun fileKey(file: BookFile): String = file.url

    private fun loadCached(book: BookPairing, tracks: List<RecordingTrack>): AudiobookSync? {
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
        val book = mutableState.value ?: return
        val current = audiobookSync ?: return
        save(current, book, playback.listSpots(book.audioRecord, book.audioFile))
    }

    /** Writes to a temporary file first, then moves it over the old one. */
    private fun save(sync: AudiobookSync, book: BookPairing, tracks: List<RecordingTrack>) {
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
		 * Listens in a row that hear plenty of words but place none, before the reader
		 * is told the audio does not match the text.
		 */
		private const val MISMATCH_LIMIT = 4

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

        fun normalizeText(text: String): String? = LanguageCodes.normalize(text)
    }

    @Serializable
    private data class Choices(val turnedByHand: Set<String> = emptySet(), val viaServer: Boolean = false)
}
