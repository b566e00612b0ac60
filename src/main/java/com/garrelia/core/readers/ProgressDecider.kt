package com.garrelia.core.readers

import kotlin.math.floor
import kotlin.math.max

/**
 * Pure progress-sync math: the spine decision for incoming server progress,
 * the finished-mark action rule, and the fraction/page mapping. Pure Kotlin
 * functions only — directly unit-testable with no framework or IO.
 */
object ProgressDecider {

    /**
     * The outcome of comparing an incoming server place to the local one:
     * - [none]: nothing to apply (same place, or the server record is not newer).
     * - [take]: apply the server place without asking.
     * - [offer]: ask first.
     */
    enum class ProgressSyncAction { none, take, offer }

    /**
     * The result of decideFinishedMark. Mark.at is in milliseconds.
     */
    sealed interface FinishedReaderState {
        data object None : FinishedReaderState
        data object Unmark : FinishedReaderState
        data class Mark(val at: Long) : FinishedReaderState
    }

    /**
     * Where the reader stands: the page, the in-page [scroll], the overall
     * [fraction], when it was saved, and the current [file].
     */
    data class Here(
        val page: Int,
        val scroll: Double,
        val fraction: Double?,
        val savedAt: Long?,
        val file: String?,
    )

    /**
     * Decides what to do with an incoming server place. When both sides are
     * on the same file, a different page or scroll either prompts ([offer],
     * when [askMode] is set) or applies silently ([take]). Otherwise the
     * overall fractions are compared and a difference is offered.
     */
    fun decideProgressAction(
        place: BookProgress.Place,
        current: Here,
        askMode: Boolean,
        readOnOwnDeviceAt: Long?,
    ): ProgressSyncAction {
        val recordedAt = place.toMillis()
        /**
         * The server record must be strictly newer. An equal timestamp gives none.
         */
        if (current.savedAt != null && recordedAt <= current.savedAt) return ProgressSyncAction.none
        // Ignore records no newer than the last read on this device.
        if (readOnOwnDeviceAt != null && recordedAt <= readOnOwnDeviceAt) return ProgressSyncAction.none
        /**
         * Two null files do not count as the same file.
         */
        if (place.file != null && place.file == current.file) {
            val samePlace = place.page == current.page &&
                kotlin.math.abs(place.scroll - current.scroll) <= 0.0005
            return when {
                samePlace -> ProgressSyncAction.none
                askMode -> ProgressSyncAction.offer
                else -> ProgressSyncAction.take
            }
        }
        // No shared file: compare overall fractions (an unsaved local place counts as 0).
        val fraction = place.fraction ?: return ProgressSyncAction.none
        /**
         * A saved local place with no fraction also counts as 0.
         */
        val currentFraction = if (current.savedAt == null) 0.0 else current.fraction ?: 0.0
        /**
         * Differences up to 0.01 are ignored. This path offers even when askMode is off, and never
         * takes.
         */
        return if (kotlin.math.abs(fraction - currentFraction) <= 0.01) {
            ProgressSyncAction.none
        } else ProgressSyncAction.offer
    }

    /**
     * Finished-mark action rule against the staleness floor [floorMillis]:
     * no server mark, a mark at or before the floor, or a mark that agrees
     * with [localFinished] gives [FinishedReaderState.None]; a server finish
     * not yet local gives [FinishedReaderState.Mark] with the mark's time in
     * milliseconds; a server unfinish of a local finish gives
     * [FinishedReaderState.Unmark].
     */
    fun decideFinishedMark(
        server: BookProgress.Finished?,
        localFinished: Boolean,
        floorMillis: Long?,
    ): FinishedReaderState = when {
        server == null -> FinishedReaderState.None
        // A mark exactly at or before the floor is old.
        floorMillis != null && Math.round(server.at * 1000) <= floorMillis ->
            FinishedReaderState.None
        server.finished && !localFinished -> FinishedReaderState.Mark(Math.round(server.at * 1000))
        !server.finished && localFinished -> FinishedReaderState.Unmark
        else -> FinishedReaderState.None
    }

    /** Map a 0..1 fraction to a page index: round(fraction × pages) − 1, clamped. */
    fun fractionToPage(fraction: Double, totalPages: Int): Int {
        val pages = max(totalPages, 1)
        // Half of 10 pages gives round(5) − 1 = 4. A fraction of 0 gives −1, which is clamped to
        // 0.
        val raw = Math.round(fraction.coerceIn(0.0, 1.0) * pages).toInt() - 1
        return raw.coerceIn(0, pages - 1)
    }

    /**
     * Fraction → (page, in-page offset): the page the fraction falls on and
     * the remainder within it as a 0..1 ratio.
     */
    fun fractionToPageAndOffset(fraction: Double, totalPages: Int): Pair<Int, Double> {
        val pages = max(totalPages, 1)
        val raw = fraction.coerceIn(0.0, 1.0) * pages
        // A quarter of 10 pages gives raw 2.5, so page 2 with offset 0.5. A fraction of 1 clamps
        // to page 9 with offset 1.0.
        val page = floor(raw).toInt().coerceAtMost(pages - 1)
        return page to (raw - page).coerceIn(0.0, 1.0)
    }

}
