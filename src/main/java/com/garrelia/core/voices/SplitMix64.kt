package com.garrelia.core.voices

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Deterministic SplitMix64 PRNG; a given seed always reproduces the same sequence.
 */
class SplitMix64(private var state: Long) {

    fun next(): Long {
        state += -0x61C8864680B583EBL
        var z = state
        z = (z xor (z ushr 30)) * -0x40A7B892E31B1A47L
        z = (z xor (z ushr 27)) * -0x6B2FB644ECCEEE15L
        return z xor (z ushr 31)
    }

    /** A standard-normal float via Box-Muller over two uniform draws in (0, 1). */
    fun nextGaussian(): Float {
        // 53 high bits scaled into [0, 1); u1 is floored at 1e-7 so ln never sees zero.
        val u1 = max((next() ushr 11).toDouble() / (1L shl 53), 1e-7)
        val u2 = (next() ushr 11).toDouble() / (1L shl 53)
        return (sqrt(-2 * ln(u1)) * cos(2 * PI * u2)).toFloat()
    }
}
