package com.garrelia.core.reader

/**
 * A sleep timer with two modes:
 *  - a fixed duration, which counts down by the playback time that elapses
 *  - "end of chapter", which stops at an already resolved chapter boundary
 */
data class SleepTimer(
    val setting: SleepSetting,
    /** Fixed mode: the remaining budget in seconds. Unused for end-of-chapter. */
    val remaining: Double,
) {
    sealed interface SleepSetting {
        data class Minutes(val minutes: Int) : SleepSetting
        data class EndOfChapter(val at: Double) : SleepSetting
    }

    /** Seconds left as of an absolute playback [position]. */
    fun remainingAt(position: Double): Double = when (val s = setting) {
        is SleepSetting.Minutes -> maxOf(remaining, 0.0)
        is SleepSetting.EndOfChapter -> maxOf(s.at - position, 0.0)
    }

    /**
     * Advance the timer by [elapsed] playback seconds at absolute [position]. Returns
     * the updated timer and `fadeVolume`: the gain to apply right now (1.0 at full
     * volume, fading to 0 over the last 10 s), or null once it has expired.
     */
    fun advance(elapsed: Double, position: Double): Pair<SleepTimer, Double?> {
        // Negative elapsed is treated as zero, so the fixed budget never grows; end-of-chapter is
        // recomputed from position instead.
        val next = when (setting) {
            is SleepSetting.Minutes -> copy(remaining = remaining - maxOf(elapsed, 0.0))
            is SleepSetting.EndOfChapter -> this
        }
        val left = next.remainingAt(position)
        // Anything at or under 0.05 s left counts as expired, so the timer stops instead of
        // playing a near-silent tail.
        if (left <= 0.05) return next to null
        // Gain falls linearly over the last 10 s and is capped at 1.0, so 4 s left gives 0.4.
        return next to minOf(1.0, left / 10.0)
    }

    companion object {
        val presets = listOf(5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240)
        val minuteRange = 5..240

        /** Arm a fixed-duration timer, clamping [minutes] to [minuteRange]. */
        fun forMinutes(minutes: Int): SleepTimer {
            // For example, 300 becomes 240, giving 14400 s.
            val clamped = minutes.coerceIn(minuteRange)
            return SleepTimer(SleepSetting.Minutes(clamped), clamped * 60.0)
        }

        /** Arm an end-of-chapter timer with the boundary already resolved. */
        fun endOfChapter(at: Double): SleepTimer =
            SleepTimer(SleepSetting.EndOfChapter(at), 0.0)

        /**
         * The start of the next chapter more than half a second after [position], for
         * resolving an end-of-chapter timer. Returns [fallback] when no chapter starts
         * after [position], and null when [chapters] is empty.
         */
        fun nextChapterAfter(position: Double, chapters: List<Double>, fallback: Double): Double? {
            if (chapters.isEmpty()) return null
            // Chapters are sorted first, so unordered input works; the 0.5 s margin skips a
            // boundary at or just past position.
            return chapters.sorted().firstOrNull { it > position + 0.5 } ?: fallback
        }
    }
}
