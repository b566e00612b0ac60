package com.garrelia.core.media

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// Builds text chapters and passages from page text, trims covered ranges, copies a sync with
// new values, and matches heard words to anchors before finishing a sync plan. Members used
// here but declared elsewhere in this class:
//   suspend fun prepareSync(pairing: BookPairing): SyncPlan?
//   fun writeSync(sync: AudiobookSync, pairing: BookPairing, spots)
//   fun isDone(): Boolean
//   fun mergeSpans(words, pages, cache, sync, clipStart): List<AudiobookSync.Anchor>
//   Companion.normalizeText(text: String): String
class ReadAlongCenter(
    private val playback: ReadingRepository,
    private var engine: AudioAligner
) {

    private val mutableState: MutableStateFlow<BookPairing?>

    private val dispatcher: CoroutineDispatcher

    /** Set once the aligner refused or could not handle a sample; later heard passes are skipped. */
    private var armed = false

    private enum class Placement {
        placed,
        nothingFound,
        cannot
    }

    private class SyncPlan(
        val book: PageTextCache,
        val sync: AudiobookSync?,
        val files: List<File>,
        val index: Int
    )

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

        for (line in pageData.layout(bookLanguage, wantSpans = true)) {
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
            trackDurations = sync.trackDurations,
            coverage = coverage,
            unspacedAsked = unspacedAsked ?: (sync.unspacedAsked == true),
            trackNames = trackNames ?: sync.trackNames.orEmpty()
        )
        copy.mergeFrom(sync)
        copy.spacedFlag = sync.spacedFlag
        copy.title = sync.title
        copy.firstFlag = sync.firstFlag
        copy.secondFlag = sync.secondFlag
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
    private suspend fun prepareSync2(pairing: BookPairing): SyncPlan? {
        val plan = prepareSync(pairing) ?: return null
        val sync = plan.sync ?: return plan
        if (sync.spacedFlag == true
            || plan.files.isEmpty()
            || armed
            || sync.matchedAnchors != null
            || sync.isMostlyUnspaced()
        ) return plan

        val result = matchAnchors(plan.book, sync, plan.files)
        // Nothing is written and spacedFlag stays unset, so a later call may listen again.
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
        fit.spacedFlag = true
        if (result.anchors.isNotEmpty()) {
            val kept = result.anchors.filter { anchor ->
                fit.containsIndex(fit.offsetToTextSpot(anchor.text).chapter)
            }
            fit.applyAnchors(kept)
        }

        writeSync(fit, pairing, playback.listSpots(pairing.audioRecord, pairing.audioFile))

        return SyncPlan(
            plan.book,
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
                file = files[place.track],
                startSec = place.time,
                durationSec = secondsLong,
                title = title,
                isCancelled = isDone()
            )

            // Setting this stops every later heard pass in prepareSync2, not just this one.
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

}
