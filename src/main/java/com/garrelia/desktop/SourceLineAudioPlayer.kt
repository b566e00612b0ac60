package com.garrelia.desktop

import com.garrelia.core.voices.AudioPlayer
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.math.roundToInt

/**
 * Audio playback through a single persistent SourceDataLine. play() returns only once the written
 * samples have drained from the line (or the line has stalled).
 */
class SourceLineAudioPlayer : AudioPlayer {
    // One line at a time; a sample-rate change reopens it. Access to the line is synchronized
    // because stop() and release() may be called from another thread than play().
    private var sourceLine: SourceDataLine? = null
    private var sampleRate = 0
    private val lock = Any()
    @Volatile private var cancelled = false

    private fun openLine(rate: Int): SourceDataLine = synchronized(lock) {
        // Reuse the open line only when the rate matches; otherwise the old line is closed and a
        // new one opened at the new rate.
        sourceLine?.takeIf { sampleRate == rate && it.isOpen }?.let { return it }
        sourceLine?.close()
        val format = AudioFormat(rate.toFloat(), 16, 1, true, false)
        val line = AudioSystem.getSourceDataLine(format)
        // Buffer of about 250 ms: rate / 4 frames of 2 bytes each.
        line.open(format, rate / 4 * 2)
        line.start()
        sourceLine = line
        sampleRate = rate
        return line
    }

    /**
     * Float PCM at `sampleRate` mono → signed 16-bit LE. Streams writes and reports progress as
     * the line's frame position moves. After all samples are written, waits until playback is
     * near the end, or until the frame position stops advancing, and then reports the full length.
     * Returns false if the line can't be opened or playback is cancelled.
     */
    override fun play(
        samples: FloatArray,
        sampleRate: Int,
        shouldContinue: () -> Boolean,
        onProgress: (frameIndex: Int) -> Unit,
    ): Boolean {
        cancelled = false
        val line = runCatching { openLine(sampleRate) }.getOrNull() ?: return false
        // A line that is not running does not drain, so write() would block once the buffer fills.
        if (!line.isRunning) line.start()

        // Frame position is cumulative for the line's lifetime, so each call is measured as the
        // delta from this base.
        val base = line.longFramePosition
        val playedNow = fun(): Int {
            val played = line.longFramePosition - base
            // Clamped so progress always stays within 0..samples.size.
            return played.coerceIn(0, samples.size.toLong()).toInt()
        }

        // Progress is reported at most every 200 ms.
        val interval = 200L
        // At 24000 Hz a chunk is 1200 samples; below 5120 Hz the 256-sample floor applies.
        val chunk = maxOf(sampleRate / 20, 256) // ~50 ms of mono samples
        val bytes = ByteArray(chunk * 2)
        var i = 0
        // Starting at 0 means the first chunk always reports progress.
        var nextReport = 0L
        while (i < samples.size) {
            if (cancelled || !shouldContinue()) return false
            val count = minOf(chunk, samples.size - i)
            for (k in 0 until count) {
                // Clamping before scaling keeps out-of-range floats from wrapping; 1.0 maps to
                // 32767 and -1.0 to -32767.
                val v = (samples[i + k].coerceIn(-1f, 1f) * 32767f).roundToInt()
                // Low byte first, matching the little-endian format opened in openLine().
                bytes[k * 2] = (v and 0xff).toByte()
                bytes[k * 2 + 1] = ((v shr 8) and 0xff).toByte()
            }
            // write() blocks while the line buffer is full, which paces this loop to playback
            // speed.
            line.write(bytes, 0, count * 2)
            i += count
            val now = System.currentTimeMillis()
            if (now - nextReport >= interval) {
                nextReport = now
                onProgress(playedNow())
            }
        }

        // Wait for the device to drain what was written, until the playhead is within ~20 ms of
        // the end.
        val nearEnd = samples.size - sampleRate / 50
        var lastPlayed = playedNow()
        var lastMovedTs = System.currentTimeMillis()
        while (playedNow() < nearEnd) {
            if (cancelled || !shouldContinue()) return false
            Thread.sleep(15)
            val now = System.currentTimeMillis()
            val played = playedNow()
            if (played != lastPlayed) {
                lastPlayed = played
                lastMovedTs = now
            }
            // The line stopped consuming the buffered tail for 2 s; stop waiting.
            if (now - lastMovedTs > 2000) break
            if (now - nextReport >= interval) {
                nextReport = now
                onProgress(played)
            }
        }
        // Report the full length so the caller knows all samples have been played.
        onProgress(samples.size)
        return true
    }

    /** Cancels a running play() and drops any audio still queued on the line. */
    override fun stop() {
        // The flag is set first so play() stops writing at its next check; flushing then drops the
        // queued audio, and restarting keeps the line usable for the next play().
        cancelled = true
        synchronized(lock) { sourceLine?.let { runCatching { it.stop(); it.flush(); it.start() } } }
    }

    override fun release() = synchronized(lock) {
        // Resetting sampleRate means the next openLine() opens a fresh line.
        sourceLine?.close(); sourceLine = null; sampleRate = 0
    }
}
