package com.garrelia.core.media

/**
 * Speed-signal detection over timed transcript words and inter-anchor rates.
 * Pure functions; no I/O.
 */
object SpeedRateFinder {

    /**
     * Where the book's text begins or ends inside a listen, in the listen's seconds: [words] is
     * everything heard, [offsets] the times of the heard words found in the text. When at least
     * [minStray] words were heard before the first found word, the text begins at that word;
     * else, when as many were heard after the last found word, it ends where that word ends.
     * Null when nothing was found or too few words lie outside it.
     */
    fun findEdge(
        words: List<TranscriptAligner.TimedWord>,
        offsets: List<Double>,
        minStray: Int = 4,
    ): Double? {
        val first = offsets.minOrNull() ?: return null
        val last = offsets.max()
        // Times within 0.05 s are the same word.
        val before = words.count { it.time < first - 0.05 }
        if (before >= minStray) return first
        val after = words.count { it.time > last + 0.05 }
        if (after < minStray) return null
        val lastWord = words.firstOrNull { kotlin.math.abs(it.time - last) < 0.05 }
        return last + (lastWord?.duration ?: 0.0)
    }

    /**
     * The slowest inter-anchor rate when it is above 2× and at least [minIntervals] anchors have
     * a time more than 0.1 below it; otherwise null.
     */
    fun findSlowRate(
        anchors: List<TranscriptAligner.TimedWord>,
        interAnchorRates: List<Double>,
        minIntervals: Int,
    ): Double? {
        // Empty rates give null.
        val min = interAnchorRates.minOrNull() ?: return null
        if (min <= 2.0) return null
        // The 0.1 margin means that with min 2.5, only anchors with time below 2.4 count.
        val strictlySlower = anchors.count { it.time < min - 0.1 }
        // Evidence gate: too few anchors below the rate is not enough.
        return if (strictlySlower >= minIntervals) min else null
    }

    /**
     * The fastest inter-anchor rate plus the duration of the anchor whose time matches it
     * (0.4 when none does), when at least [minIntervals] anchors have a time more than 0.1
     * above it; otherwise null.
     */
    fun findFastRate(
        anchors: List<TranscriptAligner.TimedWord>,
        interAnchorRates: List<Double>,
        minIntervals: Int = 4,
    ): Double? {
        // Unlike the slow case, there is no lower bound on the rate here.
        val max = interAnchorRates.maxOrNull() ?: return null
        val strictlyFaster = anchors.count { it.time > max + 0.1 }
        if (strictlyFaster < minIntervals) return null

        // Step by the duration of the anchor matching the max rate; 0.4 when no anchor matches.
        val idx = anchors.indexOfFirst { kotlin.math.abs(it.time - max) < 0.05 }
        val newSpan = if (idx >= 0) anchors[idx].duration else 0.4
        // Example: max 3.0 with a matching anchor of duration 0.25 gives 3.25; with no match it
        // gives 3.4.
        return max + newSpan
    }
}
