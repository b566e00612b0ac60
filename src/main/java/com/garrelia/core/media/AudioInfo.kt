/*
 * Recognizes MP3 and ADTS AAC files and measures them by walking their frame headers. isAudioFile
 * sniffs the first 64 bytes. probe keys an eight-entry LRU cache on path, size and modification
 * time, and on a miss calls scanFrames. scanFrames skips a leading ID3 tag, picks the codec from
 * the first bytes, then reads frame after frame through a buffered ByteReader. It accepts a frame
 * only when the bytes after it confirm it, and otherwise moves on byte by byte. The accepted
 * samples divided by the locked sample rate give the duration, and every eighth frame adds a
 * sample-to-offset index entry.
 */
package com.garrelia.core.media

import java.io.RandomAccessFile

/**
 * Summary of an MP3 or ADTS AAC stream: total duration, codec, sample rate and a
 * sparse index from sample positions to byte offsets.
 */
class AudioInfo private constructor(
    /** Total duration in seconds. */
    val duration: Double,
    private val codec: CodecType,
    private val sampleRate: Int,
    private val frameCount: Int,
    private val timeIndex: LongArray,
    private val byteIndex: LongArray,
    private val indexSize: Int
) {
    /**
     * Chooses which header parser parseFrameHeader applies and how many header bytes it reads: 7
     * for aac, 3 for mp3.
     */
    enum class CodecType { mp3, aac }

    companion object AudioProber {
        /**
         * The third argument makes the map access-ordered, so with removeEldestEntry above 8
         * entries it acts as an LRU cache; because even a get reorders entries, every access is
         * wrapped in synchronized(cache).
         */
        private val cache = object : LinkedHashMap<String, AudioInfo>(8, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AudioInfo>?) = size > 8
        }

        private val audioExtensions = setOf("mp3", "mpga", "mp2", "aac", "adts")

        /** Cheap header sniff, falling back to the file extension. */
        fun isAudioFile(file: java.io.File): Boolean {
            // Any read failure leaves head null and falls back to the extension; a recognized
            // codec wins, a container signature rejects the file even when its extension is mp3,
            // and empty or unknown bytes are judged by the lowercased extension alone.
            val head = runCatching {
                RandomAccessFile(file, "r").use { raf ->
                    val buf = ByteArray(minOf(64L, raf.length()).toInt())
                    raf.readFully(buf)
                    buf
                }
            }.getOrNull()
            if (head != null && head.isNotEmpty()) {
                if (detectCodec(head) != null) return true
                if (isContainer(head)) return false
            }
            return file.extension.lowercase() in audioExtensions
        }

        /**
         * Keyed by the two-bit MPEG version field (3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5) and indexed by
         * the two-bit rate field; version 1 has no entry, and parseMpegHeader rejects it before
         * getValue could throw.
         */
        private val sampleRatesByVersion = mapOf(
            3 to intArrayOf(44100, 48000, 32000),
            2 to intArrayOf(22050, 24000, 16000),
            0 to intArrayOf(11025, 12000, 8000)
        )

        /**
         * Indexed by the four-bit bitrate field, in kbit/s; indices 0 and 15 are rejected before
         * lookup, so only positions 1 to 14 are read, and parseMpegHeader picks the table by
         * version and layer.
         */
        private val mpeg1Layer1Bitrates = intArrayOf(0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448)
        private val mpeg1Layer2Bitrates = intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384)
        private val mpeg1Layer3Bitrates = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val mpeg2Layer2Bitrates = intArrayOf(0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256)
        private val mpeg2Layer3Bitrates = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)

        /**
         * Indexed by the four-bit ADTS sampling frequency index; indices 13 to 15 fall outside the
         * array and parseAacHeader rejects them.
         */
        private val allSampleRates = intArrayOf(
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
        )

        fun probe(file: java.io.File): AudioInfo? {
            val key = "${file.absolutePath}|${file.length()}|${file.lastModified()}"
            val cached = synchronized(cache) { cache[key] }
            if (cached != null) return cached
            // runCatching turns read errors into null, and a null result is not cached, so a later
            // call scans the file again.
            val info = runCatching { scanFrames(file) }.getOrNull() ?: return null
            synchronized(cache) { cache[key] = info }
            return info
        }

        /** True for ISO BMFF (`ftyp` box) or other common media container signatures
         * (RIFF, FORM, CAF, FLAC, Ogg). */
        private fun isContainer(bytes: ByteArray): Boolean {
            // ISO BMFF puts the box type at bytes 4 to 7, after the box size, while the other
            // signatures sit at offset 0; readAscii gives null for short input, which matches
            // neither.
            if (readAscii(bytes, 4, 4) == "ftyp") return true
            val magic = readAscii(bytes, 0, 4)
            return magic in setOf("RIFF", "FORM", "caff", "fLaC", "OggS")
        }

        /**
         * Bytes are masked with 0xFF because Kotlin bytes are signed; a leading ID3 tag is taken
         * as MP3 without looking further.
         */
        private fun detectCodec(bytes: ByteArray): CodecType? {
            // ID3v2 tag
            if (bytes.size >= 3 &&
                bytes[0].toInt() == 'I'.code && bytes[1].toInt() == 'D'.code && bytes[2].toInt() == '3'.code) {
                return CodecType.mp3
            }
            if (bytes.size >= 2 && (bytes[0].toInt() and 0xFF) == 0xFF) {
                val b2 = bytes[1].toInt() and 0xFF
                // The 0xF6 mask keeps the sync nibble and the two layer bits, and ADTS needs layer
                // 00: second byte 0xF1 gives 0xF0 and matches, while an MP3 byte 0xFB gives 0xF2
                // and falls through.
                if ((b2 and 0xF6) == 0xF0) return CodecType.aac // ADTS sync
                // MPEG frame sync with a nonzero layer and a bitrate index other than 15.
                if (bytes.size >= 3 && (b2 and 0xE0) == 0xE0 && (b2 and 0x06) != 0 &&
                    (bytes[2].toInt() and 0xF0) != 0xF0) {
                    return CodecType.mp3
                }
            }
            return null
        }

        private fun readAscii(bytes: ByteArray, offset: Int, length: Int): String? {
            if (bytes.size < offset + length) return null
            return String(bytes, offset, length, Charsets.ISO_8859_1)
        }

        /**
         * kind lets scanFrames reject a header whose version, layer or rate differs from the
         * stream's first frame; AAC kinds carry 0x100 while MPEG kinds stay below 64, so the two
         * never collide.
         */
        private class FrameHeader(
            /** Total frame length in bytes, including the header. */
            val length: Int,
            /** Samples produced by one frame. */
            val samples: Int,
            val rate: Int,
            /** Codec-specific fixed-header fields, compared across frames. */
            val kind: Int
        )

        /** Parses one frame header (MPEG and AAC use different framing). */
        private fun parseFrameHeader(reader: ByteReader, position: Long, codec: CodecType): FrameHeader? {
            val headerLength = if (codec == CodecType.aac) 7 else 3
            /**
             * readByte gives -1 past the end of the file, so a header cut off by the end yields
             * null.
             */
            val b = IntArray(headerLength) { reader.readByte(position + it) }
            if (b.any { it < 0 }) return null
            return if (codec == CodecType.aac) parseAacHeader(b) else parseMpegHeader(b[0], b[1], b[2])
        }

        private fun parseMpegHeader(b1: Int, b2: Int, b3: Int): FrameHeader? {
            if (b1 != 0xFF || (b2 and 0xE0) != 0xE0) return null
            val version = (b2 shr 3) and 0x03
            val layer = (b2 shr 1) and 0x03
            val bitratePosition = (b3 shr 4) and 0x0F
            val rateIndex = (b3 shr 2) and 0x03
            val padding = (b3 shr 1) and 0x01
            if (version == 0x01 || layer == 0x00) return null
            // Free-format and invalid bitrates and the reserved rate index 3 are refused, so the
            // length below always uses a nonzero bitrate.
            if (bitratePosition == 0x0F || bitratePosition == 0x00 || rateIndex == 0x03) return null

            val rate = sampleRatesByVersion.getValue(version)[rateIndex]
            val mpeg1 = version == 0x03
            // The layer field counts down: 3 is Layer I, 2 Layer II, 1 Layer III; MPEG-2 and 2.5
            // Layer II share the low-rate table with Layer III.
            val bitrateTable = when (layer) {
                2 -> if (mpeg1) mpeg1Layer2Bitrates else mpeg2Layer3Bitrates // Layer II
                3 -> if (mpeg1) mpeg1Layer1Bitrates else mpeg2Layer2Bitrates // Layer I
                else -> if (mpeg1) mpeg1Layer3Bitrates else mpeg2Layer3Bitrates // Layer III
            }
            val bitrate = bitrateTable[bitratePosition]

            val (length, samples) = when (layer) {
                2 -> (144000 * bitrate / rate + padding) to 1152
                3 -> ((12000 * bitrate / rate + padding) * 4) to 384
                else -> ((if (mpeg1) 144000 else 72000) * bitrate / rate + padding) to (if (mpeg1) 1152 else 576)
            }
            if (length < 4) return null
            return FrameHeader(length, samples, rate, (version shl 4) or (layer shl 2) or rateIndex)
        }

        private fun parseAacHeader(h: IntArray): FrameHeader? {
            if (h[0] != 0xFF || (h[1] and 0xF6) != 0xF0) return null
            val rateIndex = (h[2] shr 2) and 0x0F
            if (rateIndex >= allSampleRates.size) return null
            // The 13-bit length spans bytes 3 to 5 and includes the 7-byte header; the low two
            // bits of byte 6 are the raw data block count minus one, so 0 yields 1024 samples.
            val length = ((h[3] and 0x03) shl 11) or (h[4] shl 3) or ((h[5] shr 5) and 0x07)
            val samples = 1024 * ((h[6] and 0x03) + 1)
            if (length < 7) return null
            return FrameHeader(length, samples, allSampleRates[rateIndex], 0x100 or rateIndex)
        }

        /**
         * Returns how many bytes an ID3v2 tag at offset occupies, or 0 if none; the size bytes
         * hold seven bits each, so 00 00 02 01 gives 257, plus the 10-byte header, plus 10 when
         * flag 0x10 marks a footer.
         */
        private fun skipId3Tag(reader: ByteReader, offset: Long): Long {
            if (reader.readString(offset, 3) != "ID3") return 0L
            val flags = reader.readByte(offset + 5)
            var length = 0L
            for (i in 6 until 10) {
                val b = reader.readByte(offset + i)
                // Note: a negative read leads to an error return
                if (b < 0 || (b and 0x80) != 0) return 0L
                length = (length shl 7) or b.toLong()
            }
            return 10 + length + if (flags and 0x10 != 0) 10 else 0
        }

        private fun hasXingHeader(reader: ByteReader, offset: Long, header: FrameHeader): Boolean {
            // Only the first min(length, 64) bytes of the frame are searched, and readString maps
            // each byte to one char, so the markers match as plain ASCII.
            val data = reader.readString(offset, minOf(header.length, 64))
            return "Xing" in data || "Info" in data || "VBRI" in data
        }

        private fun scanFrames(file: java.io.File): AudioInfo? = RandomAccessFile(file, "r").use { raf ->
            val reader = ByteReader(raf)
            // head covers the first 64 bytes including any tag; body covers up to 64 bytes after
            // the tag, clamped to zero when the tag size points past the end.
            val head = ByteArray(minOf(64L, reader.length).toInt()) { reader.readByte(it.toLong()).toByte() }
            var position = skipId3Tag(reader, 0L)
            val body = ByteArray(minOf(64L, reader.length - position).coerceAtLeast(0L).toInt()) {
                reader.readByte(position + it).toByte()
            }
            // The first bytes after a leading ID3 tag decide the codec; the tag alone implies MP3.
            val codec = detectCodec(body) ?: detectCodec(head) ?: return@use null
            val times = ArrayList<Long>()
            val offsets = ArrayList<Long>()
            var totalSamples = 0L
            var frameCount = 0
            var rate = 0
            var kind = -1
            var firstFrame = true
            // position grows on every pass, by a frame length, a tag size or one byte, so the loop
            // ends.
            while (position < reader.length) {
                val header = parseFrameHeader(reader, position, codec)
                // A frame counts only if a matching frame header, the end of the file
                // or a trailing TAG/ID3/APE tag follows it.
                val continues = header != null && (kind < 0 || header.kind == kind) && run {
                    // Checking the following header filters out sync-like bytes inside audio data;
                    // a frame reaching the end of the file is accepted without that check.
                    val after = position + header.length
                    if (after >= reader.length) {
                        true
                    } else {
                        val again = parseFrameHeader(reader, after, codec)
                        if (again != null) {
                            again.kind == header.kind
                        } else {
                            val tag = reader.readString(after, 3)
                            tag == "TAG" || tag == "ID3" || reader.readString(after, 4) == "APET"
                        }
                    }
                }
                if (continues && header != null) {
                    // kind and rate lock to the first accepted frame, even a Xing frame skipped
                    // just below; later frames of another kind fall to the resync branch.
                    if (kind < 0) {
                        kind = header.kind
                        rate = header.rate
                    }
                    if (firstFrame) {
                        firstFrame = false
                        // A Xing/Info header frame holds no audio; don't index it.
                        if (codec == CodecType.mp3 && hasXingHeader(reader, position, header)) {
                            position += header.length
                            continue
                        }
                    }
                    // Every eighth counted frame records its starting sample and byte offset: with
                    // 1152-sample frames the entries hold samples 0, 9216, 18432 at the offsets of
                    // frames 0, 8, 16.
                    if (frameCount % 8 == 0) {
                        times.add(totalSamples)
                        offsets.add(position)
                    }
                    totalSamples += header.samples
                    frameCount++
                    position += header.length
                } else {
                    // Resynchronize on the next frame header.
                    val tagSize = skipId3Tag(reader, position)
                    // skipId3Tag returns at least 10 when it finds a tag, so a mid-stream tag is
                    // skipped whole; any other failure advances one byte.
                    position += if (tagSize > 0) tagSize else 1L
                }
            }
            if (frameCount == 0 || rate == 0) return@use null
            // Example: 1000 frames of 1152 samples at 44100 Hz give 1152000 / 44100, about 26.12
            // seconds.
            AudioInfo(
                totalSamples.toDouble() / rate, codec, rate, frameCount,
                times.toLongArray(), offsets.toLongArray(), times.size
            )
        }

        /** Random-access byte reader that buffers up to 1 MiB after the last seek. */
        private class ByteReader(private val file: RandomAccessFile) {
            /**
             * Captured once when the reader is built, so bytes appended to the file later are not
             * seen.
             */
            val length: Long = file.length()
            private val buffer = ByteArray(1 shl 20)
            private var bufferStart = 0L
            private var bufferEnd = 0L

            /**
             * Returns 0 to 255, or -1 outside [0, length) or when the read fails; a miss reloads
             * up to 1 MiB starting at the requested position, so forward reads hit the buffer and
             * reads before bufferStart seek again.
             */
            fun readByte(position: Long): Int {
                if (position < 0 || position >= length) return -1
                if (position < bufferStart || position >= bufferEnd) {
                    file.seek(position)
                    val read = file.read(buffer, 0, minOf(buffer.size.toLong(), length - position).toInt())
                    if (read <= 0) return -1
                    bufferStart = position
                    bufferEnd = position + read
                }
                return buffer[(position - bufferStart).toInt()].toInt() and 0xFF
            }

            /**
             * Positions that cannot be read become NUL chars, so a tag comparison near the end of
             * the file fails instead of throwing.
             */
            fun readString(offset: Long, size: Int): String {
                val chars = CharArray(size)
                for (i in 0 until size) {
                    val byte = readByte(offset + i)
                    chars[i] = if (byte >= 0) byte.toChar() else 0.toChar()
                }
                return String(chars)
            }
        }
    }
}
