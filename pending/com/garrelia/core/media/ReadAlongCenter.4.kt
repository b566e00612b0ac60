package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgress
import com.garrelia.core.reader.SpokenPiece
import com.garrelia.core.reader.SpokenPlace
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class ReadAlongCenter(
    private val playback: ReadingRepository,
    private val scope: CoroutineScope,
    private val workDispatcher: CoroutineDispatcher,
    private val pollIntervalMillis: Long,
) {
    private val mutableState = MutableStateFlow<BookPairing?>(null)
    private val state: StateFlow<BookPairing?> = mutableState.asStateFlow()
    private val mutableProgress = MutableStateFlow<HeardPlace?>(null)
    private val mutableLoading = MutableStateFlow(false)
    private val loading: StateFlow<Boolean> = mutableLoading.asStateFlow()
    private val mutableMessage = MutableStateFlow<String?>(null)
    private val active: StateFlow<Boolean> =
        mutableState.map { it != null }.stateIn(scope, SharingStarted.Eagerly, false)
    private val mutableSearching = MutableStateFlow(false)
    private val mutableRetrying = MutableStateFlow(false)
    private val mutableFollowing = MutableStateFlow(false)
    private var audiobookSync: AudiobookSync? = null
    private var bookLayout: PageTextCache? = null
    private var files: List<File> = emptyList()
    private val chapterSegments = HashMap<Int, List<SpokenPiece>>()
    private val pendingChapters = HashSet<Int>()
    private var spotJob: Job? = null
    private var alignJob: Job? = null
    private var aligning = false
    private var pendingPosition: Pair<ReadPosition, Boolean>? = null
    private var retryJob: Job? = null
    private var sequence = 0
    private var downloadJob: Job? = null
    private var minTime = Double.POSITIVE_INFINITY
    private var maxTime = Double.NEGATIVE_INFINITY
    private val trackEdges = HashMap<Int, AudiobookSync.TrackEdges>()
    private val trackShifts = HashMap<Int, Int>()
    private val firedEdges = HashSet<String>()
    private var armed = false
    private var retryCount = 0
    private var bounds: Pair<Double, Double>? = null
    private var attempts = 0
    private var choices: Choices? = null

    private class AnchorReply(
        val answered: Boolean,
        val covered: IntRange? = null,
        val anchors: List<AudiobookSync.Anchor> = emptyList(),
    )

    private enum class Placement {
        placed,
        nothingFound,
        cannot,
    }

    private class SyncPlan(val session: PageTextCache,
        val sync: AudiobookSync?,
        val files: List<File>,
        val index: Int,
    )

    fun reset() {
        spotJob?.cancel()
        spotJob = null
        alignJob?.cancel()
        alignJob = null
        aligning = false
        pendingPosition = null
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
        mutableLoading.value = false
        mutableMessage.value = null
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
        val offset = withContext(workDispatcher) { layout.findOffset(chapter, position) }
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
    private fun updatePosition(control: PlaybackControl, position: Double) {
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
                control.position = max(0.0, begin - 0.3)
                return
            }
            val end = edges.end
            if (end != null && position > end + 0.3 && firedEdges.add("e$track")) {
                // If another track follows, the seek runs in a coroutine. On the last track,
                // playback jumps to the end.
                if (track + 1 < control.chapterIndex) {
                    scope.launch { seekToNextTrack(control, track) }
                } else {
                    control.position = control.duration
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
        val repeat = piece?.readings ?: 1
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
                    launchSequenced { advanceTo(start, 0.0, 30.0, false) }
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
}
