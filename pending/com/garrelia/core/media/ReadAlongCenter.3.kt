package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReadAlongCenter(
    private val playback: ReadingRepository,
    private val scope: CoroutineScope,
    private val permanentDir: File? = null,
) {

    private val startTime = android.os.SystemClock.elapsedRealtime()

    private val mutableState = MutableStateFlow<BookPairing?>(null)
    val selection: StateFlow<BookPairing?> = mutableState.asStateFlow()

    private val mutableProgress = MutableStateFlow<HeardPlace?>(null)
    val progress: StateFlow<HeardPlace?> = mutableProgress.asStateFlow()

    private val busy = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = busy.asStateFlow()

    private var audiobookSync: AudiobookSync? = null
    private var highlightJob: Job? = null
    private var pending = false
    private var lastSpot: Pair<ReadPosition, Boolean>? = null
    private var retryJob: Job? = null
    private var attempts = 0
    private var choices: Choices? = null

    private class SyncAnswer(
        val answered: Boolean,
        val covered: IntRange? = null,
        val anchors: List<AudiobookSync.Anchor> = emptyList(),
    )

    private enum class Placement { placed, nothingFound, cannot }

    private class SyncPlan(
        val session: PageTextCache,
        val sync: AudiobookSync?,
        val files: List<File>,
        val index: Int,
    )

    fun startReading(audio: Pair<BookRecord, BookFile>, record: BookRecord, file: BookFile, coverPath: File) {
        playback.reset()
        val chosen = BookPairing(record, file, coverPath, audio.first, audio.second)
        reset()
        mutableState.value = chosen
        setActiveRecord(record)
        busy.value = true
        scope.launch {
            loadRequest(chosen)
            // A newer startReading call may have replaced the selection while loading; this stale
            // coroutine then stops without touching the flags.
            if (mutableState.value != chosen) return@launch
            val goto = playback.goToText(chosen.audioRecord, chosen.audioFile, null)
            busy.value = false
            // The selection is checked again because goToText suspends and the pairing can change
            // meanwhile.
            if (mutableState.value == chosen && goto != null) {
                invokeClearSession()
                scheduleAt(goto, goto.textOffset)
            }
        }
    }

    fun selectTarget(m: ReadPosition, p: Boolean = true) {
        // While pending, only the latest requested spot and its flag are kept, overwriting any
        // earlier one, and no search is started.
        if (pending && mutableState.value != null) {
            lastSpot = m to p
            val pair = playback.getCurrentSession()
            val second = pair?.second
            if (second != null && second.isFinished()) second.pause()
            return
        }
        val n = mutableState.value ?: return
        if (audiobookSync == null) return
        val pair = playback.getCurrentSession() ?: return
        val record = pair.first
        val v1 = pair.second
        // Requests are ignored when the current session plays a different audio record than the
        // selected pairing.
        if (record.id != n.audioRecord.id) return
        // Cancelling both jobs keeps at most one search and one retry running.
        highlightJob?.cancel()
        retryJob?.cancel()
        retryJob = null
        if (v1.isFinished()) v1.pause()
        busy.value = true
        val o = Ref.BooleanRef()
        val job = scope.launch {
            // job2 runs alongside the search; once it sets o, the nudging loop stops at its next
            // check.
            val job2 = launch { settleDelay(o) }
            val b1: ReadPosition = findSpot(m)
            val c3 = getSync()
            if (mutableState.value == n && c3 != null) {
                val d1 = spotFor(b1, c3)
                val h1 = c3.textSpotToOffset(d1)
                var j1 = 0
                // Nudge playback toward the text position, at most three times, while no heard anchor lies near it.
                var i2 = (j1 < 3) && (getFiles().isNotEmpty() && !isReady() &&
                    (getSync()?.getAnchors()?.none {
                        // A heard anchor within 300 text units of the target counts as already
                        // close enough.
                        it.heard && abs(it.text - h1) < 300.0
                    } ?: false))
                while (true) {
                    if (i2) {
                        val sync1 = getSync()
                        if (sync1 != null) {
                            val e1 = sync1.mapTextToAudio(h1)
                            if (!o.element) {
                                val advanceTo1 = advanceTo(e1, 8.0, 25.0, true)
                                if (mutableState.value != n) return@launch
                                // Only a successful placement loops again; nothingFound or cannot
                                // ends the nudging.
                                if (advanceTo1 == Placement.placed) {
                                    j1++
                                    i2 = (j1 < 3) && (getFiles().isNotEmpty() && !isReady() &&
                                        (getSync()?.getAnchors()?.none {
                                            it.heard && abs(it.text - h1) < 300.0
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
                job2.cancel()
                val sync1 = getSync()
                if (sync1 != null) {
                    val pair2 = playback.getCurrentSession()
                    val v2 = pair2?.second
                    if (v2 != null && mutableState.value == n) {
                        val spot = sync1.textSpotToAudioSpot(d1)
                        setBounds(Pair(sync1.audioSpotToTime(spot), h1))
                        busy.value = false
                        advancePlayer(v2, spot, p)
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
            if (getPlayJob() == job && busy.value && mutableState.value == n) {
                val sync1 = getSync()
                if (sync1 != null) {
                    val pair2 = playback.getCurrentSession()
                    val v2 = pair2?.second
                    if (v2 != null) {
                        job.cancel()
                        busy.value = false
                        // This uses the raw requested position m, because findSpot's result may
                        // not exist yet.
                        val spot = sync1.textSpotToAudioSpot(spotFor(m, sync1))
                        advancePlayer(v2, spot, p)
                    }
                }
            }
        }
    }

    fun runAfterClear(function: () -> Unit) {
        val u1 = mutableState.value ?: return
        permanentDir?.let {
            File(it, cacheFileName(u1, playback.listSpots(u1.audioRecord, u1.audioFile))).delete()
        }
        val pair = playback.getCurrentSession()
        // Finished is read before reset, which may change the session state.
        val finished = pair?.second?.isFinished() ?: false
        reset()
        // Unless playback had finished, the callback runs only if the session still holds the same
        // audio record.
        if (!finished) {
            val s1 = playback.getCurrentSession()?.first?.id
            if (s1 != u1.audioRecord.id) return
        }
        function()
    }

    fun resumePlayback() {
        val v1 = playback.getCurrentSession()?.second ?: return
        if (v1.isPlaying() && !v1.isFinished()) v1.pause()
    }

    private suspend fun advancePlayer(a1: PlaybackControl, b1: AudioSpot, c1: Boolean) {
        // Seeking to another track happens only when there is more than one chapter and the track
        // differs.
        if (a1.getChapterIndex() > 1 && b1.track != a1.getSegmentIndex()) {
            a1.seekTo(b1.track, c1)
        }
        // Starts 0.3 s early, clamped at zero: time 5.0 gives 4.7, time 0.2 gives 0.0.
        a1.setPosition(maxOf(0.0, b1.time - 0.3))
        if (c1 && a1.isPlaying() && !a1.isFinished()) a1.pause()
    }

    companion object
}
