package com.garrelia.core.model

/** Pure helpers for the reader-left-open state. */
object ReaderLeftOpenState {

    /**
     * Returns the left-open intent to persist when the user leaves a reader —
     * always non-null. The retry count and [ReaderLeftOpen.beside] flag are
     * carried over from [open], if any.
     */
    fun reopen(
        open: ReaderLeftOpen?,
        listID: String,
        at: Long,
    ): ReaderLeftOpen = ReaderLeftOpen(
        listID = listID,
        at = at,
        tries = open?.tries ?: 0,
        beside = open?.beside ?: false,
    )

    /** Resets the retry counter. */
    fun reset(open: ReaderLeftOpen?): ReaderLeftOpen? =
        open?.copy(tries = 0)

    /** Creates the cleared state. */
    fun empty(): ReaderLeftOpen? = null

    /** Update the "beside" flag on an existing left-open intent —
     *  returns null if none existed. */
    fun withFlag(
        open: ReaderLeftOpen?,
        beside: Boolean,
    ): ReaderLeftOpen? = open?.copy(beside = beside)

    /**
     * Decides whether to reopen the left-open list: only within a week of
     * [ReaderLeftOpen.at] and at most twice. Returns the list to reopen (or null)
     * and the state to persist.
     */
    fun nextAttempt(open: ReaderLeftOpen?, now: Long): Pair<String?, ReaderLeftOpen?> {
        val current = open
        // Seven days is 604,800,000 ms, and an intent exactly that old already counts as expired.
        // An expired or absent intent is returned unchanged, not cleared.
        if (current == null || now - current.at >= 7L * 24 * 60 * 60 * 1000) return null to open
        // Once two reopens have happened, the intent is cleared so it is never retried.
        if (current.tries >= 2) return null to null
        // The reopen is counted before the list is returned: tries 0 and 1 reopen, and the third
        // call clears.
        return current.listID to current.copy(tries = current.tries + 1)
    }
}
