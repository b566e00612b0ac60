package com.garrelia.core.voices

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * Output mastering: RMS normalisation to [targetRMSdB] with gain ≤ [maxGainDB], a soft
 * ceiling at [ceilingDB] via `tanh`, and an optional room-tone noise floor at [roomToneDB].
 */
data class MasteringChain(
  /** Target RMS in dBFS for the mastered output. */
  val targetRMSdB: Float = -18.0f,
  /** Maximum gain applied to reach [targetRMSdB]. */
  val maxGainDB: Float = 12.0f,
  /** Peak ceiling (dBFS) for the soft limiter. */
  val ceilingDB: Float = -1.0f,
  /** Optional room-tone noise level in dBFS (null disables [addRoomTone]). */
  val roomToneDB: Float? = null,
) {
  /** Returns a normalised copy, leaving [clip] untouched. */
    fun normalize(clip: AudioClip): AudioClip {
        var x = clip.samples.copyOf()
        // An empty clip is returned as the same instance.
        if (x.isEmpty()) return clip
        // Remove the DC offset before the RMS pass.
        val dc = x.sum() / x.size
        if (abs(dc) > 1e-5f) x = FloatArray(x.size) { x[it] - dc }
        // 20 ms RMS windows.
        val window = max(1, clip.sampleRate / 50)
        val rmsPerWindow = ArrayList<Float>(x.size / window + 1)
        var i = 0
        while (i < x.size) {
            val end = min(x.size, i + window)
            var sumSquares = 0f
            for (j in i until end) sumSquares += x[j] * x[j]
            // This stores the mean square, not the RMS. The square root is taken once, when the
            // gain is computed.
            rmsPerWindow.add(sumSquares / (end - i))
            i = end
        }
        val peakRmsSquared = rmsPerWindow.maxOrNull() ?: 0f
        // Silent input is returned with the DC offset removed and no gain.
        if (peakRmsSquared <= 1e-9f) return AudioClip(x, clip.sampleRate)  // silence: no gain

        // Only windows within 30 dB of the loudest one count towards the RMS target.
        val speechFloor = peakRmsSquared * 1e-3f
        val voiced = rmsPerWindow.filter { it > speechFloor }
        val speechRmsSquared = voiced.sum() / max(voiced.size, 1)

        val targetRmsLinear = dbToLinear(targetRMSdB)
        val maxGainLinear = dbToLinear(maxGainDB)
        // Example: a speech RMS of 0.025 (about −32 dB) against a target of −18 dB (0.126) needs a
        // gain of 5.0. That is capped at 12 dB, about 3.98.
        val gain = min(targetRmsLinear / max(sqrt(speechRmsSquared), 1e-9f), maxGainLinear)

        // Linear up to the knee, then a tanh curve that approaches the ceiling without a corner.
        val ceiling = dbToLinear(ceilingDB)
        // With the default −1 dB, the ceiling is 0.891, the knee 0.624 and the shape 0.267. Output
        // approaches the ceiling but never reaches it.
        val knee = ceiling * 0.7f   // below here the gain is linear
        val shape = ceiling - knee  // soft headroom (tanh asymptote)
        for (k in x.indices) {
            val g = x[k] * gain
            val magnitude = abs(g)
            x[k] = when {
                magnitude <= knee -> g
                else -> {
                    val out = knee + shape * tanh((magnitude - knee) / shape)
                    if (g < 0f) -out else out
                }
            }
        }
        return AudioClip(x, clip.sampleRate)
    }

    /** The chain's last stage: the room-tone floor under a finished clip. */
    fun finish(clip: AudioClip): AudioClip = addRoomTone(clip)

    /**
     * Layer the room-tone noise floor. A no-op when [roomToneDB] is null.
     * Pink-ish noise from three leaky integrators over seeded LCG noise, scaled so its RMS sits
     * at [roomToneDB] dBFS. Deterministic for a given seed.
     */
    fun addRoomTone(clip: AudioClip, seed: Long = 0x9E3779B97F4A7C15uL.toLong()): AudioClip {
        val dB = roomToneDB ?: return clip
        if (clip.samples.isEmpty()) return clip
        // Forcing the low bit on makes seeds 0 and 1 produce the same stream.
        var state = seed or 1L
        fun nextUniform(): Float {
            // LCG step; the top 32 bits as a signed int, scaled to [-1, 1).
            state = state * 6364136223846793005L + 1442695040888963407L
            // The signed int lies in [−2³¹, 2³¹), so dividing by 2³¹ gives [−1, 1).
            return (state ushr 32).toInt() / 2_147_483_648f
        }
        var tNear = 0f; var tMid = 0f; var tFar = 0f
        val pink = FloatArray(clip.samples.size)
        var sumSq = 0f
        for (idx in pink.indices) {
            val u = nextUniform()
            tNear = 0.997650f * tNear + u * 0.099046f
            tMid = 0.963000f * tMid + u * 0.2965164f
            tFar = 0.570000f * tFar + u * 1.0526913f
            val p = tNear + tMid + tFar + u * 0.1848f
            pink[idx] = p; sumSq += p * p
        }
        val pinkRms = sqrt(sumSq / pink.size)
        // Scales the noise RMS to the dB level, for example −66 dB → about 0.0005.
        val gain = if (pinkRms > 0f) dbToLinear(dB) / pinkRms else 0f
        return AudioClip(FloatArray(pink.size) { clip.samples[it] + pink[it] * gain }, clip.sampleRate)
    }

    internal companion object {
        fun dbToLinear(db: Float): Float = 10.0.pow(db.toDouble() / 20.0).toFloat()

        /** Default settings. */
        private val NEUTRAL = MasteringChain()

        /**
         * −20 dB RMS target, 12 dB max gain, −3.5 dB ceiling, −66 dB room-tone floor.
         */
        val shared: MasteringChain = MasteringChain(
            targetRMSdB = -20.0f,
            maxGainDB = 12.0f,
            ceilingDB = -3.5f,
            roomToneDB = -66f,
        )
    }

    override fun toString(): String = "Mastering(targetRMSdB=$targetRMSdB, maxGainDB=$maxGainDB, ceilingDB=$ceilingDB, roomToneDB=$roomToneDB)"
}
