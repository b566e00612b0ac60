package com.garrelia.core.home

/**
 * Holds the current reading pace and the last reading sample it was updated
 * from, so time estimates can be made from it.
 */
class PaceTracker(initialPace: ReadingPace = ReadingPace()) {
    var pace: ReadingPace = initialPace
        private set
    private var last: Last? = null

    /**
     * Record the reading position. When [continuous] is set and the last
     * sample was for the same book, the progress and time since that sample
     * are folded into the pace.
     */
    fun recordProgress(
        bookId: String, units: Double, kind: ReadingPace.Kind,
        wordsPerUnit: Double, continuous: Boolean,
        now: Long = System.currentTimeMillis(),
    ) {
        val prev = last
        // The sample is stored before the check, so a non-continuous call still becomes the next
        // baseline.
        last = Last(bookId, units, now)
        if (continuous && prev != null && prev.book == bookId) {
            // Time is passed in seconds: a step from 10 to 13 units over 90000 ms adds 3 units in
            // 90.0 s.
            pace = pace.addSample(units - prev.units, (now - prev.at) / 1000.0,
                bookId, kind, wordsPerUnit)
        }
    }

    /** The estimated time for [units] remaining, or null without enough data. */
    fun estimate(units: Double, bookId: String, kind: ReadingPace.Kind): Double? =
        pace.estimateTime(units, bookId, kind)

    private data class Last(val book: String, val units: Double, val at: Long)
}
