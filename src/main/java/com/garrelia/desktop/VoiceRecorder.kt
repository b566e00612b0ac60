package com.garrelia.desktop

import java.io.ByteArrayOutputStream
import java.io.File

import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

/**
 * Records microphone audio (16 kHz mono 16-bit) via javax.sound. Buffers in
 * memory and writes a .wav on stop. Returns false from [start] when no
 * microphone is available.
 */
class VoiceRecorder {

    private val format = AudioFormat(16000f, 16, 1, true, false)
    private var line: TargetDataLine? = null
    private var captureThread: Thread? = null
    private val audioBuffer = ByteArrayOutputStream()
    private var startTimeMillis = 0L

    /** Seconds captured so far. */
    val elapsedSeconds: Double
        get() = if (startTimeMillis == 0L) 0.0 else (System.currentTimeMillis() - startTimeMillis) / 1000.0

    /** Open the microphone and start capturing. False when no input line is
     *  available or opening it fails in any way. */
    fun start(): Boolean = runCatching {
        val info = DataLine.Info(TargetDataLine::class.java, format)
        // This returns from start itself, skipping getOrElse, so no cleanup runs.
        if (!AudioSystem.isLineSupported(info)) return false
        val target = AudioSystem.getLine(info) as TargetDataLine
        target.open(format)
        target.start()
        audioBuffer.reset()
        line = target
        startTimeMillis = System.currentTimeMillis()
        captureThread = Thread {
            // 3200 bytes is 1600 samples, 0.1 s of 16 kHz 16-bit mono audio.
            val chunk = ByteArray(3200)
            // The loop runs only while this recorder still points at this target, so clearing or
            // replacing the line in stopAndSave or cancel ends it.
            while (line === target) {
                val read = target.read(chunk, 0, chunk.size)
                if (read > 0) synchronized(audioBuffer) { audioBuffer.write(chunk, 0, read) }
            }
        }.apply { isDaemon = true; start() }
        true
    }.getOrElse { cancel(); false }

    /**
     * Stop, write <noteDir>/Voice-<ts>.wav. Returns the file and its duration
     * in seconds, or null when not recording or nothing was recorded
     * (too short / no data).
     */
    fun stopAndSave(noteDir: File): Pair<File, Double>? {
        // Read before startTimeMillis is reset, which would make the duration zero.
        val duration = elapsedSeconds
        val target = line ?: return null
        // Clearing first ends the capture loop; join then waits up to 500 ms for its last write.
        line = null
        target.stop()
        target.close()
        captureThread?.join(500)
        val pcm = synchronized(audioBuffer) { audioBuffer.toByteArray() }
        startTimeMillis = 0L
        // Recordings under half a second are discarded, but the buffer is not reset until the next
        // start or cancel.
        if (duration < 0.5 || pcm.isEmpty()) return null

        noteDir.mkdirs()
        val file = File(noteDir, "Voice-${System.currentTimeMillis()}.wav")
        AudioSystem.write(
            AudioInputStream(pcm.inputStream(), format, (pcm.size / format.frameSize).toLong()),
            AudioFileFormat.Type.WAVE,
            file,
        )
        return file to duration
    }

    /** Abort and discard without saving. */
    fun cancel() {
        val t = line
        if (t != null) {
            runCatching { t.stop(); t.close() }
        }
        line = null
        startTimeMillis = 0L
        synchronized(audioBuffer) { audioBuffer.reset() }
    }
}
