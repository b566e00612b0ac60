package com.garrelia.core.readers

import kotlin.math.abs

/**
 * The write-back safety a book gets as it is read: nothing is written back until
 * there is genuine reading activity, past a two-second settle.
 */
class ReadingPositionTracker(
    private var page: Int,
    private var scroll: Double,
    private val opened: Long,
    savedAt: Long?,
) {
    /**
     * Once this is true, every genuine move is written back without the two-second check.
     */
    private var committed: Boolean = false
    private var firstSeenAt: Long? = null
    /**
     * A stamp that is not positive is held as null, the same rule as setSavedAt.
     */
    private var savedAt: Long? = savedAt?.takeIf { it > 0 }

    /** When the book first appeared on screen -- the floor for the two-second
     * settle -- kept apart from `opened`. */
    @Synchronized
    fun recordFirstSeen(at: Long) { if (firstSeenAt == null) firstSeenAt = at }

    /** Call once a freshly opened book shows its first progress. */
    @Synchronized
    fun commit() { committed = true }

    /**
     * Record the current position. Returns true when it is a genuine move worth
     * writing back, past the two-second settle.
     */
    @Synchronized
    fun advance(page: Int, scroll: Double, now: Long): Boolean {
        // A move within 0.000001 of scroll on the same page is not a move, and the stored position
        // stays as it was.
        if (page == this.page && abs(scroll - this.scroll) < 0.000001) return false
        this.page = page
        this.scroll = scroll
        // The position is stored before the settle check, so a move blocked here is not reported
        // again by a later identical call.
        if (!committed) {
            // A book is settled once it has been on screen for two seconds, counted
            // from when it was first seen if that is later than when it was opened.
            val settledFrom = maxOf(opened, firstSeenAt ?: opened)
            // For example, opened at 1000, first seen at 1500: at 3400 only 1900 ms have passed,
            // so nothing is written; at 3500 it is.
            if (now - settledFrom < 2000L) return false
        }
        // The first move past the settle commits the book.
        committed = true
        return true
    }

    /** What `decideSave` decided, holding the new stamp when one was taken. */
    sealed interface SaveDecision {
        data class New(val at: Long) : SaveDecision
        data class Kept(val at: Long?) : SaveDecision
        data object Skipped : SaveDecision
    }

    /**
     * What a scheduled save does about write-back, in ONE locked step: a genuine
     * move records a new stamp; otherwise the stored stamp is kept when it matches
     * [previousSave], else the save is skipped.
     */
    @Synchronized
    fun decideSave(page: Int, scroll: Double, now: Long, previousSave: Long?): SaveDecision = when {
        // Nested synchronized on the same object re-enters, so the move and the stamp happen in
        // one locked step.
        advance(page, scroll, now) -> {
            savedAt = now
            SaveDecision.New(now)
        }
        else -> {
            // The caller's stamp gets the same rule as savedAt, so a non-positive value matches a
            // cleared watermark.
            val kept = previousSave?.takeIf { it > 0 }
            // Both null counts as a match, so a book with no stamp yet is Kept, not Skipped.
            if (kept == savedAt) SaveDecision.Kept(savedAt) else SaveDecision.Skipped
        }
    }

    /**
     * Set the write-back watermark, e.g. from storage; a value that is not
     * positive clears it.
     */
    @Synchronized
    fun setSavedAt(value: Long?) { savedAt = value?.takeIf { it > 0 } }
}
