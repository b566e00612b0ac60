/*
 * Records mono 16-bit samples into an AAC-encoded MP4 file at 22050 Hz; the recorder starts on
 * construction, writeSamples appends buffers, and close ends it, both synchronized so calls never
 * interleave.
 */
package com.garrelia.desktop

import java.io.File
import java.nio.ShortBuffer

import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.javacv.FFmpegFrameRecorder

class AudioRecording(
    file: File,
) {
    companion object {
        private const val SAMPLE_RATE = 22050
    }

    private val recorder: FFmpegFrameRecorder =
        FFmpegFrameRecorder(file, 1).apply {
            format = "mp4"
            audioCodec = avcodec.AV_CODEC_ID_AAC
            sampleRate = SAMPLE_RATE
            audioBitrate = 48_000
            start()
        }

    @Synchronized
    fun writeSamples(buf: ShortBuffer) {
        recorder.recordSamples(SAMPLE_RATE, 1, buf)
    }

    @Synchronized
    fun close() {
        // Each step is caught separately, so release still runs when stop throws.
        runCatching { recorder.stop() }
        runCatching { recorder.release() }
    }
}
