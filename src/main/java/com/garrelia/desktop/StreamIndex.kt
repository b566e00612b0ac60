/*
 * Lists the text subtitle streams of a media file and turns one stream's packets into subtitle
 * cues through the FFmpeg bindings. Both public methods go through withFormatContext, which opens
 * and probes the file, runs the block, and closes the context even if the block throws. A file
 * that cannot be opened or probed gives an empty list. The index inside each Stream is the
 * container's stream position, so the Stream passed to extractSubtitles should come from
 * extractStreams on the same file.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.SubtitleCue
import com.garrelia.core.media.SubtitleTrack
import java.io.File
import java.util.Locale
import kotlin.math.min
import org.bytedeco.ffmpeg.avformat.AVFormatContext
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avformat
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.PointerPointer

/**
 * Индекс текстовых дорожек встроенных субтитров медиафайла.
 * Только чтение пакетов — ничего не декодирует; каждый пакет выбранной
 * дорожки становится одним [SubtitleCue].
 */
object StreamIndex {
    /**
     * index is the container stream position and is used to pick packets later; codec is the
     * FFmpeg codec name; name is a display label.
     */
    data class Stream(
        val index: Int,
        val codec: String,
        val name: String,
    )

    /** Текстовые кодеки субтитров; растровые (PGS/VobSub) сюда не входят. */
    private val subtitleCodecs = setOf("subrip", "srt", "ass", "ssa", "mov_text", "webvtt", "text")

    /** Открывает файл, читает сведения о потоках и передаёт контекст в [block]; null, если открыть не удалось. */
    private fun <T> withFormatContext(file: File, block: (AVFormatContext) -> T): T? {
        val context = AVFormatContext(null)
        /**
         * The try block is entered only after a successful open, so avformat_close_input runs only
         * on an opened context.
         */
        if (avformat.avformat_open_input(context, file.path, null, null) < 0) return null
        try {
            // This early return still passes through finally, so the context is closed.
            if (avformat.avformat_find_stream_info(context, null as PointerPointer<*>?) < 0) return null
            return block(context)
        } finally {
            avformat.avformat_close_input(context)
        }
    }

    /** Непустое значение метаданных потока по ключу. */
    private fun metadata(context: AVFormatContext, streamIndex: Int, key: String): String? =
        avutil.av_dict_get(context.streams(streamIndex).metadata(), key, null, 0)
            ?.value()
            ?.string
            ?.takeIf { it.isNotEmpty() }

    fun extractStreams(file: File): List<Stream> {
        return withFormatContext(file) { context ->
            var subtitleNumber = 0
            (0 until context.nb_streams()).mapNotNull m@{ streamIndex ->
                val parameters = context.streams(streamIndex).codecpar()
                if (parameters.codec_type() != avutil.AVMEDIA_TYPE_SUBTITLE) return@m null
                val codecName = avcodec.avcodec_get_name(parameters.codec_id()).string
                if (codecName !in subtitleCodecs) return@m null
                subtitleNumber++
                val language = metadata(context, streamIndex, "language")
                    ?.let { Locale.forLanguageTag(it).getDisplayLanguage(AppLocale.locale()).ifEmpty { it } }
                // The title and language are joined with " · ", for example "Forced · English". If
                // both are missing, the localized numbered label is used instead.
                val title = listOfNotNull(metadata(context, streamIndex, "title"), language)
                    .joinToString(" · ")
                    .ifEmpty {
                        Localizer.localize("Subtitles %1\$@", subtitleNumber)
                    }
                Stream(streamIndex, codecName!!, title)
            }
        } ?: emptyList()
    }

    fun extractSubtitles(file: File, stream: Stream): List<SubtitleCue> {
        return withFormatContext(file) { context ->
            val streamCount = context.nb_streams()
            for (i in 0 until streamCount) {
                // 48 = AVDISCARD_ALL: остальные потоки не читаются.
                if (i != stream.index) context.streams(i).discard(48)
            }
            val track = SubtitleTrack(stream.codec)
            val timeBase = context.streams(stream.index).time_base()
            // The time base converts ticks to seconds. A base of 1/1000 gives 0.001, so a pts of
            // 5000 becomes 5.0 seconds.
            val secondsPerTick = timeBase.num().toDouble() / timeBase.den()
            // One packet is reused for every read. It is unreferenced after each frame and freed
            // in finally, even if reading throws.
            val packet = avcodec.av_packet_alloc()
            try {
                while (avformat.av_read_frame(context, packet) >= 0) {
                    // Packets from other streams, empty packets and packets without data are
                    // skipped.
                    if (packet.stream_index() == stream.index && packet.size() > 0 && packet.data() != null) {
                        var bytes = ByteArray(packet.size())
                        packet.data().position(0L).get(bytes)
                        // mov_text (MP4) предваряет текст двухбайтной длиной строки (big-endian).
                        if (stream.codec == "mov_text" && bytes.size >= 2) {
                            val length = ((bytes[0].toInt() and 0xFF) shl 8) or (bytes[1].toInt() and 0xFF)
                            // For bytes 00 05 followed by "Hello", the length is 5 and the text
                            // bytes are 2 up to 7. min clips a length that runs past the packet
                            // end.
                            bytes = bytes.copyOfRange(2, min(bytes.size, 2 + length))
                        }
                        val start = packet.pts() * secondsPerTick
                        track.addCue(
                            start,
                            if (packet.duration() > 0L) start + packet.duration() * secondsPerTick else -1.0,
                            bytes.toString(Charsets.UTF_8),
                        )
                    }
                    // Every packet read is unreferenced, whichever stream it came from, so its
                    // buffer is released before the next read.
                    avcodec.av_packet_unref(packet)
                }
            } finally {
                avcodec.av_packet_free(packet)
            }
            track.getCues()

        } ?: emptyList()
    }
}
