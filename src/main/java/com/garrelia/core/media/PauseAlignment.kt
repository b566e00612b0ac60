package com.garrelia.core.media

import kotlinx.serialization.Serializable
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Audio↔text alignment: detects silences in a narration's energy curve and maps the text's
 * pause positions, in order, onto silence ends whose timing fits the overall narration rate.
 */
internal object PauseAlignment {
    @Serializable
    data class Pause(val start: Double, val end: Double) {
        val duration get() = end - start
    }

    /** Index of a text pause and the audio second where its matched silence ends. */
    data class Match(val index: Int, val audio: Double)

    /**
     * Pauses in per-slot [energies] (slot length [frameSeconds]): a slot is quiet when it lies
     * below the point halfway between the 5th- and 60th-percentile energies.  Quiet runs
     * shorter than [minDuration] are dropped; [offset] shifts to track coordinates.
     */
    fun detectPauses(
        energies: FloatArray,
        frameSeconds: Double = 0.02,
        offset: Double = 0.0,
        minDuration: Double = 0.25,
    ): List<Pause> {
        if (energies.size <= 10 || frameSeconds <= 0) return emptyList()
        val sorted = energies.copyOf().also { it.sort() }
        val floor = sorted[sorted.size * 5 / 100].toDouble()
        /**
         * With 100 slots the 5th and 60th positions are indices 5 and 60; a floor of 0.1 and peak
         * of 0.5 give a threshold of 0.3.
         */
        val peak = sorted[sorted.size * 60 / 100]
        val presence = (floor + 0.5 * (peak - floor)).toFloat()
        val pauses = mutableListOf<Pause>()
        var i = 0
        while (i < energies.size) {
            if (energies[i] >= presence) { i++; continue }
            val from = i
            // A quiet run still open at the last slot closes at the array end, so trailing silence
            // is kept.
            while (i < energies.size && energies[i] < presence) i++
            val startSec = from * frameSeconds
            val endSec = i * frameSeconds
            // At 0.02 s slots, 13 quiet slots (0.26 s) pass the default 0.25 s minimum and 12
            // (0.24 s) do not.
            if (endSec - startSec >= minDuration) {
                pauses.add(Pause(offset + startSec, offset + endSec))
            }
        }
        return pauses
    }

    /**
     * Maps [textPauses] onto [audioPauses] by monotone DP: each matched silence scores its
     * length, pairs of matches are penalised by their timing inconsistency at the narration
     * rate, and every skipped text pause costs [MISS_PENALTY].  A match may only follow one
     * of the previous [WINDOW] text pauses on a strictly earlier silence, so no two text
     * pauses share a silence.  Only silences within a slack of the line proportionate to
     * the text position are considered.  Text positions are mapped from
     * [textStart]..[textEnd] onto audio [endAudioStart]..[recordingEnd].
     */
    fun align(
        textPauses: List<Double>,
        audioPauses: List<Pause>,
        textStart: Double,
        endAudioStart: Double,
        textEnd: Double,
        recordingEnd: Double,
    ): List<Match> {
        val textLen = textEnd - textStart
        val audioLen = recordingEnd - endAudioStart
        if (textLen <= 0 || audioLen <= 0) return emptyList()
        val rate = audioLen / textLen
        // The slack is 6% of the audio span clamped to 30..180 s: 100 s gives 30, 1000 s gives 60,
        // 5000 s gives 180.
        val slack = minOf(180.0, max(30.0, 0.06 * audioLen))
        val anchors = audioPauses.filter {
            it.end > endAudioStart && it.end < recordingEnd && it.duration >= 0.35
        }
        val anchorSecs = anchors.map { it.end }
        val silences = textPauses.indices
            .filter { textPauses[it] > textStart && textPauses[it] < textEnd }
        if (silences.isEmpty() || anchors.isEmpty()) return emptyList()

        // Per text pause, the index range of silences ending within [slack] of the proportionate line.
        val candidates = silences.map { st ->
            val proportionate = endAudioStart + (textPauses[st] - textStart) * rate
            // lowerBound needs anchorSecs ascending, so audioPauses must arrive ordered by end, as
            // detectPauses produces them.
            val lo = anchorSecs.lowerBound(proportionate - slack)
            val hi = anchorSecs.lowerBound(proportionate + slack)
            lo until hi
        }

        // dp[k][j]: best score with text pause k on the j-th silence of candidates[k].
        // prev: the preceding (k', j') on that best path, for traceback.
        val dp = Array(silences.size) { DoubleArray(candidates[it].count()) { Double.NEGATIVE_INFINITY } }
        val prev = Array(silences.size) { arrayOfNulls<Pair<Int, Int>>(candidates[it].count()) }
        for (k in silences.indices) {
            val textPos = textPauses[silences[k]]
            val textRel = textPos - textStart
            for ((j, s) in candidates[k].withIndex()) {
                val cost = timingCost(rate, anchorSecs[s] - endAudioStart, textRel) ?: continue
                // With no predecessor, all k earlier text pauses count as skipped.
                var best = pauseScore(anchors[s]) - cost - MISS_PENALTY * k
                var bestPrev: Pair<Int, Int>? = null
                for (pk in max(0, k - WINDOW) until k) {
                    val pTextPos = textPauses[silences[pk]]
                    for ((pj, ps) in candidates[pk].withIndex()) {
                        // Requiring a strictly earlier silence keeps matches monotone and stops
                        // two text pauses from sharing one silence.
                        if (ps >= s || dp[pk][pj] == Double.NEGATIVE_INFINITY) continue
                        val pairCost = timingCost(
                            rate,
                            anchorSecs[s] - anchorSecs[ps],
                            textPos - pTextPos,
                        ) ?: continue
                        val score = dp[pk][pj] + pauseScore(anchors[s]) - pairCost -
                            MISS_PENALTY * (k - pk - 1)
                        if (score > best) {
                            best = score
                            bestPrev = pk to pj
                        }
                    }
                }
                dp[k][j] = best
                prev[k][j] = bestPrev
            }
        }

        // The last matched text pause is also scored against the remaining span to the ends.
        var bestK = -1
        var bestJ = -1
        // A path must beat leaving every text pause unmatched; otherwise bestK stays -1 and the
        // result is empty.
        var bestTotal = -MISS_PENALTY * silences.size
        for (k in silences.indices) {
            for ((j, s) in candidates[k].withIndex()) {
                if (dp[k][j] == Double.NEGATIVE_INFINITY) continue
                val tailCost = timingCost(
                    rate,
                    recordingEnd - anchorSecs[s],
                    textEnd - textPauses[silences[k]],
                ) ?: continue
                // Text pauses after k count as misses, like those before the first match.
                val total = dp[k][j] - tailCost - MISS_PENALTY * (silences.size - 1 - k)
                if (total > bestTotal) {
                    bestTotal = total
                    bestK = k
                    bestJ = j
                }
            }
        }

        val matched = mutableListOf<Match>()
        var k = bestK
        var j = bestJ
        while (k >= 0) {
            // j indexes within the candidate range, so the range start is added to reach the
            // silence index.
            matched.add(Match(silences[k], anchorSecs[candidates[k].first + j]))
            val p = prev[k][j]
            k = p?.first ?: -1
            j = p?.second ?: -1
        }
        // Traceback runs from the last match to the first; reversing gives ascending text order.
        return matched.asReversed()
    }

    /** First index whose value is ≥ [target] in a sorted list. */
    private fun List<Double>.lowerBound(target: Double): Int {
        var lo = 0
        var hi = size
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (this[mid] < target) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** Longer silences score higher, capped at 1.6. */
    private fun pauseScore(pause: Pause) = min(pause.duration / 0.7, 1.6)

    /**
     * Ten times the squared log-ratio of [audioSpan] against [textSpan] times [rate], weighted
     * down for spans shorter than 16 expected audio seconds; null when either span is not positive.
     */
    private fun timingCost(rate: Double, audioSpan: Double, textSpan: Double): Double? {
        if (audioSpan <= 0 || textSpan <= 0) return null
        // Audio twice the expected length gives ln 2 ≈ 0.69; at full importance the cost is 10 ×
        // 0.48 ≈ 4.8.
        val logRatio = ln(audioSpan / textSpan / rate)
        // A span of 8 expected audio seconds is weighted 0.5, so short gaps are judged less
        // strictly.
        val importance = min(1.0, textSpan * rate / 16)
        return 10 * logRatio * logRatio * importance
    }

    /** Score lost per text pause left unmatched. */
    private const val MISS_PENALTY = 0.6

    /** How many earlier text pauses a match may link back to. */
    private const val WINDOW = 6
}
