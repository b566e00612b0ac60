package com.garrelia.core.media

import android.content.Context
import com.garrelia.core.reader.SpokenPiece
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

internal class ReadAlongCenter internal constructor(
    context: Context,
    private val startTime: Long,
) {
    enum class Placement { placed, nothingFound, cannot }

    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutableState = MutableStateFlow<BookPairing?>(null)
    private val position = MutableStateFlow<HeardPlace?>(null)
    private val statusText = MutableStateFlow<String?>(null)
    private var choices: Choices? = null
    private var prefetchJob: Job? = null

    private var bookLayout: PageTextCache? = null

    private var sync: AudiobookSync? = null
    private var files: List<File> = emptyList()
    private val chapterSegments = HashMap<Int, List<SpokenPiece>>()
    private val trackEdges = HashMap<Int, AudiobookSync.TrackEdges>()

    /** Outcome of an alignment: whether it was answered, the range it covered and its anchors. */
    private class AnchorResult(
        val answered: Boolean,
        val covered: IntRange? = null,
        val anchors: List<AudiobookSync.Anchor> = emptyList(),
    )

    /**
     * Loads the sync for [pairing] and installs it if [pairing] is still the current request.
     * The first attempt is bounded by [startTime] when [timed] is set; if it yields nothing,
     * the full preparation is tried.
     *
     * Returns true only when the first attempt produced the plan.
     */
    private suspend fun loadAndVerify(pairing: BookPairing, timed: Boolean = false): Boolean {
        val first = if (timed) withTimeoutOrNull(startTime) { fetchSyncFor(pairing) }
            else prepareSync2(pairing)
        // If the first attempt gives nothing, the full preparation runs; false only when both give
        // nothing.
        val plan = first ?: prepareSync(pairing) ?: return false
        // A newer pairing may have been requested while loading; installing this plan would
        // overwrite it, so it is dropped.
        if (mutableState.value != pairing) return false
        bookLayout = plan.session
        sync = plan.sync
        files = plan.files
        // Cached segments and edges belong to the previous sync, so they are cleared before the
        // new edges go in.
        chapterSegments.clear()
        trackEdges.clear()
        plan.sync?.trackEdges?.let { trackEdges.putAll(it) }
        scheduleSync(pairing)
        // The fallback plan is still installed above, yet this reports false because the first
        // attempt gave nothing.
        return first != null
    }

    /**
     * Starts a background job that splits the pauses in the audio files and aligns the
     * sync's anchors to them, unless a job is already running, the sync's flag is set or
     * there are no files.
     */
    private fun scheduleSync(pairing: BookPairing) {
        val sampler = sync ?: return
        val session = bookLayout ?: return
        if (prefetchJob != null || sampler.thirdFlag == true || files.isEmpty()) return
        val tracks = files
        val chapters = sampler.chapters
        // Start time of each track on the sync's timeline, one entry per file.
        val spots = tracks.indices.map { sampler.audioSpotToTime(AudioSpot(it, 0.0)) }
        prefetchJob = scope.launch {
            val gaps = withContext(dispatcher) { PauseSplitter(appContext).run(tracks, spots, chapters, session) }
            sweepJob = null
            val built = sync
            // Apply the split only if this request is still the current one.
            if (gaps != null && mutableState.value == pairing && built != null) {
                built.alignAnchorsToPauses(gaps.first, gaps.second)
                runPersistSync()
            }
        }
    }

    private class SyncPlan(
        val session: PageTextCache,
        val sync: AudiobookSync?,
        val files: List<File>,
        val startAt: Int,
    )

    /**
     * Builds anchors for [pages] by reading their text and aligning it against [words].
     */
    private fun buildAnchors(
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
                audioTime = baseAudioTime + match.time,
                printOffset = sync.textSpotToOffset(TextSpot(chapter.first, match.offset - chapter.second)),
                sampled = true,
            )
        }
    }

}
