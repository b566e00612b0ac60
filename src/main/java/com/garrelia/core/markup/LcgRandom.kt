package com.garrelia.core.markup

/** A 64-bit linear congruential generator (Knuth's MMIX constants). */
class LcgRandom(private var seed: Long) {
    /** Advances the state and returns its top 31 bits. */
    fun next(): Long {
        // Long multiplication wraps, so the state advances modulo 2^64.
        seed = seed * 6364136223846793005L + 1442695040888963407L
        // Shifting right by 33 bits leaves a non-negative value below 2^31.
        return seed ushr 33
    }
}
