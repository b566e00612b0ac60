package com.garrelia.desktop

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

/**
 * Records the microphone to a mono 16-bit recording on a background thread.
 *
 * @property format the capture format (22.05 kHz, mono, 16-bit, little-endian)
 * @property line the open microphone line; the capture thread runs while it is still
 *   this line
 * @property writer the recording being filled
 * @property captureThread the thread moving audio from the microphone to [writer]
 * @property startTime when recording began, or `0` before
 */
class AudioRecorder : FileImporter {

    private val format = AudioFormat(INPUT_SAMPLE_RATE.toFloat(), 16, 1, true, false)
    @Volatile
    private var line: TargetDataLine? = null
    private var writer: AudioRecording? = null
    private var captureThread: Thread? = null
    private var startTime = 0L

    /** The seconds recorded so far, or `0` when not recording. */
    override val progress: Double
        get() = if (startTime == 0L) 0.0 else (System.currentTimeMillis() - startTime) / 1_000.0

    /**
     * Starts recording to [file], or reports that it could not (no microphone in
     * that format, or the line could not be opened).
     */
    override fun accept(file: File): Boolean {
        // Any failure after this point lands in the catch below, which calls cancel to release
        // whatever was already set.
        return try {
            val info = DataLine.Info(TargetDataLine::class.java, format)
            if (!AudioSystem.isLineSupported(info)) return false
            val record = AudioRecording(file)
            // If the line cannot be got, opened or started, the recording just created is closed
            // before the error is rethrown, so its file is not left open.
            val capture = try {
                (AudioSystem.getLine(info)!! as TargetDataLine).also {
                    it.open(it.format)
                    it.start()
                }
            } catch (e: Throwable) {
                record.close()
                throw e
            }
            // These fields are set before the thread starts because the capture loop runs only
            // while line is this same capture.
            writer = record
            line = capture
            startTime = System.currentTimeMillis()
            captureThread = Thread { captureLoop(capture, record) }.apply {
                // A daemon thread does not keep the program running if cancel is never called.
                isDaemon = true
                start()
            }
            true
        } catch (e: Throwable) {
            cancel()
            false
        }
    }

    /** Stops recording and releases the microphone and the recording; safe to call twice. */
    override fun cancel() {
        val capture = line
        // Clearing line first ends the capture loop's condition, and stopping and closing the line
        // lets a blocked read return.
        line = null
        if (capture != null) try {
            capture.stop()
            capture.close()
        } catch (e: Throwable) {
            // Errors while closing the line are ignored.
        }
        // The writer is closed only after the loop has had up to a second to finish its last
        // write.
        captureThread?.join(ENCODE_WAIT_MS)
        captureThread = null
        writer?.close()
        writer = null
        startTime = 0L
    }

    /** Moves audio from the microphone to the recording until [cancel] runs. */
    private fun captureLoop(capture: TargetDataLine, record: AudioRecording) {
        // 22,050 / 10 × 2 bytes = 4,410 bytes, a tenth of a second of mono 16-bit audio.
        val chunk = INPUT_SAMPLE_RATE / 10 * Short.SIZE_BYTES
        val data = ByteArray(chunk)
        while (line == capture) {
            val read = capture.read(data, 0, data.size)
            // Needs at least two bytes for one sample; an odd trailing byte is dropped so only
            // whole samples are written.
            if (read > 1) try {
                // The samples are copied out to an array the encoder can read them from; a view
                // of the bytes gives it none and it fails in native code.
                val samples = ShortArray((read - read % 2) / 2)
                ByteBuffer.wrap(data, 0, read - read % 2)
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
                record.writeSamples(ShortBuffer.wrap(samples))
            } catch (e: Throwable) {
                // A failed write skips this chunk; recording goes on.
            }
        }
    }

    private companion object {
        /** Samples per second recorded. */
        private const val INPUT_SAMPLE_RATE = 22_050

        /** How long to wait for the capture loop to finish. */
        private const val ENCODE_WAIT_MS = 1_000L
    }
}
