/*
 * Produces pixel helpers for the reader's page textures: a dimmed color, a repeatable opaque
 * grayscale noise tile with a softer variant, and a rounded division by a clamped speed factor.
 */
package com.garrelia.core.reader

import kotlin.math.roundToInt

object TextureGenerator {

    private fun scaleChannel(color: Int, factor: Double, shift: Int): Int =
        ((((color ushr shift) and 0xFF).toDouble() * factor).roundToInt() and 0xFF) shl shift

    /** Multiplies RGB by 0.88, keeps alpha. */
    fun dimColor(color: Int): Int {
        val factor = 0.88
        return (color and 0xFF000000.toInt()) or
            scaleChannel(color, factor, 16) or
            scaleChannel(color, factor, 8) or
            scaleChannel(color, factor, 0)
    }

    /** Opaque ARGB_8888 grayscale noise (230-255). */
    fun generateNoise(side: Int): IntArray {
        // The fixed seed makes every call with the same side return the same pattern; the linear
        // congruential step wraps on Int overflow.
        var seed = -0x61C88647
        val out = IntArray(side * side)
        for (i in out.indices) {
            seed = seed * 1664525 + 1013904223
            // The top eight bits give 0..255, and modulo 26 maps that to 0..25, so each gray level
            // lies in 230..255.
            val v = 230 + (seed ushr 24) % 26
            out[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
        }
        return out
    }

    /** Half-strength noise. */
    fun generateSoftNoise(side: Int): IntArray =
        generateNoise(side).map { p ->
            val v = 255 - ((255 - (p and 0xFF)) * 0.5).roundToInt()
            (0xFF shl 24) or (v shl 16) or (v shl 8) or v
        }.toIntArray()

    /** Divides [value] by [d] (0.8 when not finite, clamped to the settings' range) and rounds. */
    fun divideRounded(value: Long, d: Double): Long {
        val divisor = (if (d.isFinite()) d else 0.8).coerceIn(ReadingSettings.curlSpeedRange)

        return Math.round(value / divisor)
    }
}
