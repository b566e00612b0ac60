/*
 * Builds audio, chaptered MP3 and video files on disk for media tests through JavaCV's
 * FFmpegFrameRecorder, and offers a polling wait. tone and film each set up a recorder, call
 * start(), feed it generated sine samples (film also feeds pictures), then call stop() and
 * release(). mp3WithChapters calls tone for a temporary MP3, puts a hand-built ID3v2.3 tag of CHAP
 * frames in front of it, and deletes the temporary file. The private frame, int32 and synchsafe
 * helpers encode that tag's byte layout.
 */
package com.garrelia.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ShortBuffer
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder
import org.bytedeco.javacv.Frame

/** Small media files the media tests make for themselves, with FFmpeg as the program has it. */
internal object MediaTestFiles {
    /** A [seconds] long tone, mono at 22050 Hz: MP3, M4A (AAC) or WAV by [file]'s extension. */
    fun tone(file: File, seconds: Double, frequency: Double = 440.0, tags: Map<String, String> = emptyMap()): File {
        val rate = 22050
        val recorder = FFmpegFrameRecorder(file, 1)
        // Any extension other than mp3 or m4a gets WAV with 16-bit little-endian PCM, so a ".ogg"
        // name would still hold WAV data. id3v2_version 0 tells FFmpeg's MP3 muxer to write no
        // ID3v2 tag, which leaves the tag mp3WithChapters prepends as the only one.
        when (file.extension) {
            "mp3" -> { recorder.format = "mp3"; recorder.audioCodec = avcodec.AV_CODEC_ID_MP3; recorder.setOption("id3v2_version", "0") }
            "m4a" -> { recorder.format = "mp4"; recorder.audioCodec = avcodec.AV_CODEC_ID_AAC }
            else -> { recorder.format = "wav"; recorder.audioCodec = avcodec.AV_CODEC_ID_PCM_S16LE }
        }
        recorder.sampleRate = rate
        recorder.audioBitrate = 32_000
        // Tags are set before start(), which opens the output and writes its header.
        tags.forEach { (k, v) -> recorder.setMetadata(k, v) }
        recorder.start()
        // One sample per tick at 22050 Hz, with amplitude 8000 of the 32767 a Short allows. 1.5
        // seconds gives 33075 samples, and a fractional count is truncated.
        val samples = ShortArray((rate * seconds).toInt()) { i -> (Math.sin(i * 2 * Math.PI * frequency / rate) * 8000).toInt().toShort() }
        recorder.recordSamples(rate, 1, ShortBuffer.wrap(samples))
        recorder.stop()
        recorder.release()
        return file
    }

    /** An MP3 of [seconds] whose ID3v2.3 tag marks [chapters] (title to start in seconds). */
    fun mp3WithChapters(file: File, seconds: Double, chapters: List<Pair<String, Double>>): File {
        val audio = tone(File(file.parentFile, "audio-" + file.name), seconds)
        val frames = ByteArrayOutputStream()
        chapters.forEachIndexed { index, (title, start) ->
            val end = chapters.getOrNull(index + 1)?.second ?: seconds
            // The subframe body starts with text encoding byte 0, meaning ISO-8859-1, so
            // characters outside Latin-1 are replaced when encoded.
            val titleFrame = frame("TIT2", byteArrayOf(0) + title.toByteArray(Charsets.ISO_8859_1))
            val body = ByteArrayOutputStream().apply {
                // The CHAP body holds a null-terminated element ID ("ch0", "ch1" and so on), the
                // start and end in milliseconds, start and end byte offsets of all ones (which
                // mark the offsets as unused), and then the embedded title frame.
                write("ch$index".toByteArray()); write(0)
                write(int32((start * 1000).toInt())); write(int32((end * 1000).toInt()))
                write(int32(-1)); write(int32(-1))
                write(titleFrame)
            }.toByteArray()
            frames.write(frame("CHAP", body))
        }
        val tag = frames.toByteArray()
        // The header is "ID3", major version 3, revision 0, no flags, then the tag's size in
        // synchsafe form, not counting these ten bytes.
        val header = byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 3, 0, 0) + synchsafe(tag.size)
        file.writeBytes(header + tag + audio.readBytes())
        audio.delete()
        return file
    }

    /** An MP4 film of [seconds]: 64×48 moving pictures at 10 frames a second and a tone. */
    fun film(file: File, seconds: Double): File {
        val recorder = FFmpegFrameRecorder(file, 64, 48, 1)
        recorder.format = "mp4"
        recorder.videoCodec = avcodec.AV_CODEC_ID_MPEG4
        recorder.frameRate = 10.0
        recorder.audioCodec = avcodec.AV_CODEC_ID_AAC
        recorder.sampleRate = 22050
        recorder.start()
        // Each pass writes one picture and 2205 samples, a tenth of a second at 22050 Hz, so sound
        // and picture stay the same length. 2.55 seconds gives 25 passes.
        val count = (seconds * 10).toInt()
        for (n in 0 until count) {
            val picture = Frame(64, 48, Frame.DEPTH_UBYTE, 3)
            val pixels = picture.image[0] as java.nio.ByteBuffer
            // Shifting the byte pattern by 7 per frame makes each picture differ from the last, so
            // the video moves.
            for (i in 0 until pixels.capacity()) pixels.put(i, ((i + n * 7) % 255).toByte())
            recorder.record(picture)
            // The sample index continues across passes (n * 2205 + i), which keeps the 440 Hz sine
            // unbroken between chunks.
            val samples = ShortArray(2205) { i -> (Math.sin((n * 2205 + i) * 2 * Math.PI * 440 / 22050) * 8000).toInt().toShort() }
            recorder.recordSamples(22050, 1, ShortBuffer.wrap(samples))
        }
        recorder.stop()
        recorder.release()
        return file
    }

    /**
     * A v2.3 frame is a four-byte ID, the body size as a plain big-endian int (not synchsafe in
     * v2.3), two zero flag bytes, then the body.
     */
    private fun frame(id: String, body: ByteArray): ByteArray = id.toByteArray() + int32(body.size) + byteArrayOf(0, 0) + body

    /**
     * Big-endian order: 1500 gives 0, 0, 5, 220, and -1 gives four 0xFF bytes.
     */
    private fun int32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    /**
     * Seven bits per byte with the top bit clear, so 200 becomes 0, 0, 1, 72. Sizes above 2^28−1
     * would lose their high bits.
     */
    private fun synchsafe(v: Int) = byteArrayOf(((v shr 21) and 0x7F).toByte(), ((v shr 14) and 0x7F).toByte(), ((v shr 7) and 0x7F).toByte(), (v and 0x7F).toByte())

    /** Waits up to [millis] for [condition]; whether it came true. */
    fun waitFor(millis: Long = 10_000, condition: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until) {
            if (condition()) return true
            // Polls every 20 ms until the deadline.
            Thread.sleep(20)
        }
        // One last check after the deadline, so a condition that comes true during the final sleep
        // still counts, and a millis of 0 still checks once.
        return condition()
    }
}
