package com.garrelia.core.voices

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A float32 clip plus its sample rate.
 */
class AudioClip(val samples: FloatArray, val sampleRate: Int) {

    /**
     * Trims leading/trailing near-silence ([threshold], absolute amplitude),
     * keeping [padSeconds] of breathing room around the speech. An entirely silent
     * clip becomes empty.
     */
    fun trimSilence(threshold: Float = 0.003f, padSeconds: Double = 0.04): AudioClip {
        val first = samples.indexOfFirst { abs(it) > threshold }
        val last = samples.indexOfLast { abs(it) > threshold }
        // indexOfFirst and indexOfLast are both -1 exactly when no sample exceeds threshold.
        if (first < 0 || last < 0) return AudioClip(FloatArray(0), sampleRate)
        // For example, 0.04 s at 24000 Hz pads 960 samples each side, clamped to the clip bounds.
        val pad = (padSeconds * sampleRate).toInt()
        val start = max(0, first - pad)
        val end = min(samples.size - 1, last + pad)
        // end is inclusive, hence end + 1.
        return AudioClip(samples.copyOfRange(start, end + 1), sampleRate)
    }

    /**
     * Linear fade-in/fade-out over [seconds]. Each fade is limited to half the
     * clip; an empty clip is returned unchanged.
     */
    fun fadeEdges(seconds: Double = 0.005): AudioClip {
        // For example, 0.005 s at 24000 Hz gives 120, but a 100-sample clip caps it at 50.
        val n = min(samples.size / 2, (seconds * sampleRate).toInt())
        if (n <= 0) return this
        val out = samples.copyOf()
        for (i in 0 until n) {
            // Gain runs from 0 up to (n-1)/n, so the first and last samples become silent.
            val gain = i.toFloat() / n
            out[i] *= gain
            out[out.size - 1 - i] *= gain
        }
        return AudioClip(out, sampleRate)
    }

    /** Appends [seconds] of silence. */
    fun padSilence(seconds: Double): AudioClip {
        // Negative seconds clamp to no padding.
        val pad = max(0, (seconds * sampleRate).toInt())
        if (pad == 0) return this
        // copyOf fills the added tail with zeros.
        return AudioClip(samples.copyOf(samples.size + pad), sampleRate)
    }

    /**
     * Replaces NaN/Inf samples with silence.
     */
    fun sanitize(): AudioClip {
        if (samples.all { it.isFinite() }) return this
        return AudioClip(FloatArray(samples.size) { i -> samples[i].takeIf { it.isFinite() } ?: 0f }, sampleRate)
    }

    companion object
}
