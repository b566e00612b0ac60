/*
 * Turns an audio file into one decibel value per 20 ms of mono 8 kHz audio. readLevels runs on the
 * IO dispatcher, pulls frames from the grabber that PlayerState.openFileGrabber returns, and sums
 * squared normalized samples into fixed windows. The grabber is always stopped at the end.
 */
package com.garrelia.desktop

import java.io.File
import java.nio.ShortBuffer
import java.util.concurrent.CancellationException
import kotlin.math.log10
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Decodes an audio file into a coarse level curve.
 *
 * Each output value is the mean power of [WINDOW_SAMPLES] samples in decibels
 * (about −100 for silence, 0 for full scale).
 */
class AudioLevelReader private constructor() {

    /**
     * Returns null if opening fails, the file has no audio, or decoding throws; cancellation still
     * propagates.
     */
    suspend fun readLevels(file: File): FloatArray? =
        withContext(Dispatchers.IO) {
            val grabber = try {
                PlayerState.openFileGrabber(file, SAMPLE_RATE, CHANNELS)
            } catch (_: Exception) {
                return@withContext null
            }
            try {
                if (!grabber.hasAudio()) return@withContext null
                // Starts at 16,384 values and doubles when full; trimmed to outLen at the end.
                var out = FloatArray(16_384)
                var outLen = 0
                var energySum = 0.0
                var windowSamples = 0

                while (true) {
                    coroutineContext.ensureActive()
                    val frame = grabber.grabSamples() ?: break
                    // Frames whose first sample buffer isn't a ShortBuffer are skipped.
                    val sb: ShortBuffer = (frame.samples?.firstOrNull() as? ShortBuffer) ?: continue
                    // Reading a duplicate leaves the frame buffer's own position untouched.
                    val dup = sb.duplicate()
                    while (dup.hasRemaining()) {
                        val norm = dup.get() / 32768.0
                        energySum += norm * norm
                        windowSamples++
                        if (windowSamples == WINDOW_SAMPLES) {
                            if (outLen == out.size) out = out.copyOf(outLen * 2)
                            // The 1e-10 floor keeps the log finite: pure silence gives 10 ×
                            // log10(1e-10) = −100.
                            out[outLen++] = (10 * log10(energySum / WINDOW_SAMPLES + 1e-10)).toFloat()
                            energySum = 0.0
                            windowSamples = 0
                        }
                    }
                }
                // A trailing partial window of under 160 samples is dropped.
                out.copyOf(outLen)
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below cannot turn cancellation into null.
                throw e
            } catch (_: Exception) {
                null
            } finally {
                runCatching { grabber.stop() }
            }
        }

    companion object {
        private const val SAMPLE_RATE = 8_000
        private const val CHANNELS = 1
        /**
         * 8,000 / 50 = 160 samples per value, so one second yields 50 values.
         */
        private const val WINDOW_SAMPLES = SAMPLE_RATE / 50   // 20 ms per value
        @JvmField
        val instance = AudioLevelReader()
    }
}
