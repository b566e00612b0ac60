/*
 * Identifies the container from the first 12 bytes and hands the open file to either an ID3v2
 * frame walker or an MP4 box walker, which both seek to absolute offsets in the same
 * RandomAccessFile. The ID3 path reads the whole tag into memory and collects CHAP frames with
 * their TIT2 titles. The MP4 path finds moov and first tries a chapter text track: it follows a
 * tref/chap track id to the matching trak, takes the timescale from mdhd, and reads samples
 * through the stts/stsz/stsc/stco tables. If that yields at most one chapter, it tries the chpl
 * atom instead. Any exception becomes an empty list, and each chapter is built from a title and a
 * start in seconds.
 */
package com.garrelia.core.media

import java.io.File
import java.io.RandomAccessFile
import kotlin.math.min

/**
 * Reads embedded chapter marks from audio files using the file's own tags —
 * ID3v2 `CHAP` frames for MP3, and the MP4 table formats for M4A/AAC: the
 * Nero `chpl` atom and QuickTime text-track chapters. Returns an empty list
 * when the file has none or cannot be read.
 */
object ChapterReader {

    /** [file] is read in place; it streams from arbitrary offsets. */
    fun readChapters(file: File): List<AudioChapter> = runCatching {
        // runCatching turns truncated reads (EOFException from readFully) and out-of-range array
        // indexes from malformed tables into an empty list, and use closes the file on every exit
        // path, including the early return.
        RandomAccessFile(file, "r").use { raf ->
            if (raf.length() < 12) return@runCatching emptyList()
            // Twelve bytes cover both probes: "ID3" at bytes 0..2, and the type of the first MP4
            // box at bytes 4..7, after its 4-byte size.
            val head = ByteArray(12)
            raf.readFully(head)
            when {
                // An ID3v2 tag in front of the audio (MP3).
                head[0] == 'I'.code.toByte() && head[1] == 'D'.code.toByte() &&
                    head[2] == '3'.code.toByte() -> readId3Chapters(raf)

                // An ISO BMFF file (MP4/M4A).
                String(head, 4, 4, Charsets.ISO_8859_1) == "ftyp" -> readMp4Chapters(raf)

                else -> emptyList()
            }
        }
    }.getOrDefault(emptyList())

    // ---- ID3v2 (MP3) --------------------------------------------------------

    private fun readId3Chapters(raf: RandomAccessFile): List<AudioChapter> {
        // The probe left the pointer at 12, so this rewinds to read the 10-byte header: "ID3",
        // major version, revision, flags at byte 5, and a synchsafe size at bytes 6..9.
        raf.seek(0)
        val header = ByteArray(10)
        raf.readFully(header)
        val version = header[3].toInt()          // 3 = ID3v2.3, 4 = ID3v2.4
        if (version < 3) return emptyList()      // only 2.3 and later are read
        val tagSize = readSynchsafeInt(header, 6)
        // The size excludes the 10-byte header, so readFully continues straight after it; the 64
        // MiB cap bounds the allocation.
        if (tagSize <= 0 || tagSize > 64 * 1024 * 1024) return emptyList()
        val tag = ByteArray(tagSize)
        raf.readFully(tag)

        val chapters = mutableListOf<AudioChapter>()
        var pos = 0
        if (header[5].toInt() and 0x40 != 0) {   // extended header present
            // A v2.4 extended header stores a synchsafe size that counts itself, while v2.3 stores
            // a plain size that leaves out its own 4-byte field, hence the +4.
            val extSize = if (version >= 4) readSynchsafeInt(tag, 0) else readInt32(tag, 0) + 4
            pos = (10 + (extSize - 10)).coerceAtLeast(0)
        }
        // Every frame header is 10 bytes: a 4-byte id, a 4-byte size and 2 flag bytes.
        while (pos + 10 <= tag.size) {
            val id = String(tag, pos, 4, Charsets.ISO_8859_1)
            if (id[0] == 0.toChar()) break       // padding: no more frames
            val frameSize = if (version >= 4) readSynchsafeInt(tag, pos + 4) else readInt32(tag, pos + 4)
            // A bad size ends the walk rather than skipping the frame, and chapters found so far
            // are kept.
            if (frameSize <= 0 || pos + 10 + frameSize > tag.size) break
            if (id == "CHAP") parseChapFrame(tag, pos + 10, frameSize, version)?.let(chapters::add)
            pos += 10 + frameSize
        }
        // CHAP frames are not ordered by time inside the tag, so the list is sorted by start here.
        return chapters.sortedBy { it.start }
    }

    /**
     * Keeps 7 bits of each byte, giving 28 bits; for example, bytes 00 00 02 01 give 2 shl 7 or 1
     * = 257.
     */
    private fun readSynchsafeInt(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0x7F shl 21) or
            (b[i + 1].toInt() and 0x7F shl 14) or
            (b[i + 2].toInt() and 0x7F shl 7) or
            (b[i + 3].toInt() and 0x7F)

    /** CHAP frame: element id string, then 16 bytes of times, then sub-frames. */
    private fun parseChapFrame(b: ByteArray, start: Int, size: Int, version: Int): AudioChapter? {
        var i = start
        val end = start + size
        // If no terminator appears inside the frame, i runs past end and the 16-byte check below
        // returns null.
        while (i < end && b[i].toInt() != 0) i++    // skip the element id
        i++                                          // terminator
        if (i + 16 > end) return null
        // Start time in milliseconds as an unsigned 32-bit value; the end time and the two byte
        // offsets in the remaining 12 bytes are ignored.
        val startMs = readInt32(b, i).toLong() and 0xFFFFFFFFL
        i += 16                                      // start/end times, offsets
        var title: String? = null
        // Sub-frames use the same 10-byte header as top-level frames; if TIT2 repeats, the last
        // one wins.
        while (i + 10 <= end) {                      // TIT2 sub-frame, if any
            val sub = String(b, i, 4, Charsets.ISO_8859_1)
            val subSize = if (version >= 4) readSynchsafeInt(b, i + 4) else readInt32(b, i + 4)
            if (subSize <= 0 || i + 10 + subSize > end) break
            if (sub == "TIT2") title = decodeId3Text(b, i + 10, subSize)
            i += 10 + subSize
        }
        // A start of 90500 ms becomes 90.5 seconds.
        return AudioChapter(title, startMs / 1000.0)
    }

    /** An ID3 text frame: first byte encoding (0 Latin-1, 1 UTF-16, 2 UTF-16BE, 3 UTF-8). */
    private fun decodeId3Text(b: ByteArray, start: Int, size: Int): String? {
        val encoding = b[start].toInt()
        val charset = when (encoding) {
            1 -> Charsets.UTF_16
            2 -> Charsets.UTF_16BE
            3 -> Charsets.UTF_8
            else -> Charsets.ISO_8859_1
        }
        // The caller guarantees size is at least 1, so the text after the encoding byte may be
        // empty; trailing NULs are stripped and a blank title becomes null.
        return String(b, start + 1, size - 1, charset).trimEnd('\u0000').trim().ifEmpty { null }
    }

    // ---- MP4 ----------------------------------------------------------------

    private class Atom(val type: String, val start: Long, val end: Long)

    /**
     * Lists the sibling boxes inside [start, end); each Atom's start is the first byte after its
     * header, and its end is the end of the box.
     */
    private fun readAtoms(raf: RandomAccessFile, start: Long, end: Long): List<Atom> {
        val atoms = mutableListOf<Atom>()
        var pos = start
        val header = ByteArray(16)
        while (pos + 8 <= end) {
            raf.seek(pos)
            raf.readFully(header, 0, 8)
            var size = readInt32(header, 0).toLong() and 0xFFFFFFFFL
            val type = String(header, 4, 4, Charsets.ISO_8859_1)
            var dataStart = pos + 8
            // Size 1 means the real size is in the next 8 bytes, so the header is 16 bytes; size 0
            // means the box runs to the end of its parent.
            if (size == 1L) {                        // 64-bit extended size
                raf.readFully(header, 8, 8)
                size = readInt64(header, 8)
                dataStart = pos + 16
            } else if (size == 0L) {
                size = end - pos
            }
            // A size below the header length or past the parent stops the scan, and the boxes
            // gathered so far are returned.
            if (size < 8 || pos + size > end) break
            atoms.add(Atom(type, dataStart, pos + size))
            pos += size
        }
        return atoms
    }

    /**
     * Big-endian, as used by both MP4 and ID3; for example, bytes 00 00 01 00 give 256.
     */
    private fun readInt32(b: ByteArray, i: Int): Int =
        ((b[i].toInt() and 0xFF) shl 24) or ((b[i + 1].toInt() and 0xFF) shl 16) or
            ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)

    private fun readInt64(b: ByteArray, i: Int): Long =
        (readInt32(b, i).toLong() and 0xFFFFFFFFL shl 32) or
            (readInt32(b, i + 4).toLong() and 0xFFFFFFFFL)

    /**
     * Reads at most max bytes from the box body, so a larger box comes back truncated to its first
     * 8 MiB.
     */
    private fun readAtomData(raf: RandomAccessFile, atom: Atom, max: Int = 8 * 1024 * 1024): ByteArray {
        val data = ByteArray(min(atom.end - atom.start, max.toLong()).toInt())
        raf.seek(atom.start)
        raf.readFully(data)
        return data
    }

    private fun readMp4Chapters(raf: RandomAccessFile): List<AudioChapter> {
        val moov = readAtoms(raf, 0, raf.length()).firstOrNull { it.type == "moov" }
            ?: return emptyList()
        val moovAtoms = readAtoms(raf, moov.start, moov.end)

        // QuickTime text-track chapters win when there is more than one.
        val trackChapters = readChapterTrack(raf, moovAtoms)
        // Track chapters are returned only when there are at least two; otherwise chpl is tried,
        // and the track result comes back when chpl is absent or parses empty.
        if (trackChapters.size > 1) return trackChapters

        // Otherwise the Nero `chpl` atom under moov/udta.
        val udta = moovAtoms.firstOrNull { it.type == "udta" } ?: return trackChapters
        val chpl = readAtoms(raf, udta.start, udta.end).firstOrNull { it.type == "chpl" }
            ?: return trackChapters
        return parseChplChapters(readAtomData(raf, chpl)).ifEmpty { trackChapters }
    }

    /**
     * Nero chpl layout: version byte, flags, [reserved int in v1], chapter count,
     * then per chapter a 64-bit start time (100 ns units) with length-prefixed title.
     */
    private fun parseChplChapters(b: ByteArray): List<AudioChapter> {
        if (b.size < 8) return emptyList()
        // Bytes 0..3 are version and flags; version 1 adds 4 reserved bytes, so the one-byte count
        // sits at byte 8 rather than 4, which limits it to 255 chapters.
        val version = if (b[0].toInt() == 1) 1 else 0
        var i = if (version == 1) 8 else 4
        val count = b[i].toInt() and 0xFF
        i++
        val chapters = mutableListOf<AudioChapter>()
        repeat(count) {
            // Each entry needs 8 bytes of time plus 1 length byte; a short entry ends parsing with
            // the chapters read so far.
            if (i + 9 > b.size) return chapters
            val ticks = readInt64(b, i)
            i += 8
            val len = b[i].toInt() and 0xFF
            i++
            if (i + len > b.size) return chapters
            val title = String(b, i, len, Charsets.UTF_8).ifEmpty { null }
            i += len
            // Times are in 100 ns ticks, so 600_000_000 ticks become 60.0 seconds.
            chapters.add(AudioChapter(title, ticks / 10_000_000.0))
        }
        return chapters
    }

    /** The text track named by a track's `chap` reference (the last one found). */
    private fun readChapterTrack(raf: RandomAccessFile, moovAtoms: List<Atom>): List<AudioChapter> {
        val traks = moovAtoms.filter { it.type == "trak" }
        var textTrackId: Int? = null
        for (trak in traks) {
            val tref = readAtoms(raf, trak.start, trak.end).firstOrNull { it.type == "tref" } ?: continue
            val chap = readAtoms(raf, tref.start, tref.end).firstOrNull { it.type == "chap" } ?: continue
            val ids = readAtomData(raf, chap)
            // Only the first id of each chap box is taken, and a later trak overwrites an earlier
            // one.
            if (ids.size >= 4) textTrackId = readInt32(ids, 0)
        }
        val id = textTrackId ?: return emptyList()

        for (trak in traks) {
            val atoms = readAtoms(raf, trak.start, trak.end)
            val tkhd = atoms.firstOrNull { it.type == "tkhd" } ?: continue
            val tkhdData = readAtomData(raf, tkhd)
            // Version 1 of tkhd has 64-bit creation and modification times, which moves the track
            // id from byte 12 to byte 20; mdhd below uses the same layout for its timescale.
            val trackId = readInt32(tkhdData, if (tkhdData[0].toInt() == 1) 20 else 12)
            if (trackId != id) continue

            // Track is found: timescale lives in mdia/mdhd, samples in minf/stbl.
            val mdia = atoms.firstOrNull { it.type == "mdia" } ?: return emptyList()
            val mdiaAtoms = readAtoms(raf, mdia.start, mdia.end)
            val mdhd = mdiaAtoms.firstOrNull { it.type == "mdhd" } ?: return emptyList()
            val mdhdData = readAtomData(raf, mdhd)
            val timescale = (readInt32(mdhdData, if (mdhdData[0].toInt() == 1) 20 else 12)
                .toLong() and 0xFFFFFFFFL)
            // The timescale divides every sample time, so zero is rejected.
            if (timescale == 0L) return emptyList()

            val minf = mdiaAtoms.firstOrNull { it.type == "minf" } ?: return emptyList()
            val stbl = readAtoms(raf, minf.start, minf.end).firstOrNull { it.type == "stbl" }
                ?: return emptyList()
            // Only the first trak whose id matches is read.
            return readTextTrackChapters(raf, readAtoms(raf, stbl.start, stbl.end), timescale)
        }
        return emptyList()
    }

    /** Decodes the text samples: 2-byte length prefix plus an optional encoding BOM. */
    private fun readTextTrackChapters(
        raf: RandomAccessFile,
        stbl: List<Atom>,
        timescale: Long,
    ): List<AudioChapter> {
        val stts = stbl.firstOrNull { it.type == "stts" } ?: return emptyList()
        val sttsData = readAtomData(raf, stts)
        val stsz = stbl.firstOrNull { it.type == "stsz" } ?: return emptyList()
        val stszData = readAtomData(raf, stsz)
        val stsc = stbl.firstOrNull { it.type == "stsc" } ?: return emptyList()
        val stscData = readAtomData(raf, stsc)
        val stco = stbl.firstOrNull { it.type == "stco" || it.type == "co64" } ?: return emptyList()
        val isCo64 = stco.type == "co64"
        val stcoData = readAtomData(raf, stco)

        // stsz has version/flags, then a fixed sample size at byte 4 and the sample count at byte
        // 8; the per-sample size table starts at byte 12 and is used only when the fixed size is
        // 0.
        val sampleSize = readInt32(stszData, 4)
        val count = readInt32(stszData, 8)
        if (count <= 0 || count > 10_000) return emptyList()

        // Expand the (count, delta) runs into one start time per sample.
        val starts = ArrayList<Long>(count)
        var ts = 0L
        run {
            var i = 8
            // stts holds its run count at byte 4 and (count, delta) pairs from byte 8; for
            // example, runs (2, 3000) and (1, 500) give starts 0, 3000 and 6000.
            val runs = readInt32(sttsData, 4)
            var r = 0
            while (r < runs && starts.size < count) {
                val n = readInt32(sttsData, i); i += 4
                val delta = readInt32(sttsData, i).toLong() and 0xFFFFFFFFL; i += 4
                var k = 0
                while (k < n && starts.size < count) { starts.add(ts); ts += delta; k++ }
                r++
            }
        }

        // The offset table starts at byte 8, after version/flags and the entry count, with 8-byte
        // entries for co64 and 4-byte entries for stco.
        fun chunkOffset(index: Int): Long =
            if (isCo64) readInt64(stcoData, 8 + index * 8)
            else readInt32(stcoData, 8 + index * 4).toLong() and 0xFFFFFFFFL

        fun sampleSizeAt(index: Int): Int =
            if (sampleSize != 0) sampleSize else readInt32(stszData, 12 + index * 4)

        // Each stsc entry is 12 bytes (1-based first chunk, samples per chunk, description index),
        // and the count is clamped to the entries actually present.
        val stscCount = min(readInt32(stscData, 4), (stscData.size - 8) / 12)
        val stscOrder = (0 until stscCount).sortedBy { readInt32(stscData, 8 + it * 12) - 1 }
        var stscNext = 0
        var stscLast = -1
        // Moves past every entry whose first chunk is at or below chunk and keeps the largest
        // table index passed; with entries (1,2) and (3,1), chunks 0 and 1 hold 2 samples each and
        // chunk 2 onward holds 1.
        fun samplesPerChunk(chunk: Int): Int {            // chunks are 0-based here, asked in order
            while (stscNext < stscOrder.size &&
                readInt32(stscData, 8 + stscOrder[stscNext] * 12) - 1 <= chunk
            ) {
                stscLast = maxOf(stscLast, stscOrder[stscNext])
                stscNext++
            }
            return if (stscLast >= 0) readInt32(stscData, 12 + stscLast * 12) else 1
        }

        val chunks = readInt32(stcoData, 4)
        val chapters = ArrayList<AudioChapter>(count)
        var sampleIndex = 0
        for (chunk in 0 until chunks) {
            if (sampleIndex >= count) break
            val per = samplesPerChunk(chunk)
            var offset = chunkOffset(chunk)
            // Samples in a chunk are stored back to back, so offset moves forward by each sample's
            // size.
            repeat(min(per, count - sampleIndex)) {
                if (sampleIndex < count) {
                    val size = sampleSizeAt(sampleIndex)
                    raf.seek(offset)
                    // Only the first 1024 bytes of a sample are read, which caps the title at 1022
                    // bytes.
                    val sample = ByteArray(min(size, 1024))
                    raf.readFully(sample)
                    val len = if (sample.size >= 2)
                        ((sample[0].toInt() and 0xFF) shl 8) or (sample[1].toInt() and 0xFF) else 0
                    // A length that doesn't fit in the bytes read gives a null title, but the
                    // chapter is still added with its start.
                    val title = if (len in 1..sample.size - 2)
                        decodeString(sample, 2, len) else null
                    // If stts described fewer samples than count, the missing starts fall back to
                    // 0.
                    val startTicks = starts.getOrElse(sampleIndex) { 0L }
                    chapters.add(AudioChapter(title, startTicks.toDouble() / timescale.toDouble()))
                    offset += size
                    sampleIndex++
                }
            }
        }
        return chapters
    }

    /** Decodes a string honouring a UTF-16 BOM, defaulting to UTF-8. */
    private fun decodeString(b: ByteArray, start: Int, len: Int): String? {
        // An FE FF mark selects UTF-16, which reads the byte order from the mark; any other text
        // is decoded as UTF-8.
        val text = if (len >= 2 && b[start].toInt() == 0xFE.toByte().toInt() &&
            b[start + 1].toInt() == 0xFF.toByte().toInt()
        ) String(b, start, len, Charsets.UTF_16) else String(b, start, len, Charsets.UTF_8)
        return text.trim().ifEmpty { null }
    }
}
