/*
 * Opens a RAR 5 archive, checks its signature, then walks its headers one at a time: each header's
 * CRC32 is checked, its vint fields are parsed, and the next header's offset is worked out from
 * the data size. File headers become the current member. extract either copies that member's
 * stored bytes or feeds them through a bit reader into the decompressor, while a wrapping stream
 * counts the output and computes the CRC32 and hash to compare with the header. The decompressor
 * decodes Huffman-coded literals and matches into a power-of-two window and writes it out in
 * flushes, running queued filters over their blocks on the way out. Header reads and data reads
 * share one RandomAccessFile, and one decompressor lives across members so that a solid member
 * continues from the previous window.
 */
package com.garrelia.core.archive

import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.zip.CRC32

/**
 * Reads a RAR 5.0 archive member by member: [nextHeader] steps to the next header and [extract]
 * writes the data of the current file, unpacked and checked against its CRC32 or BLAKE2sp hash.
 * Encrypted archives and members are reported through [Header.isEncrypted]; split volumes are not
 * read.
 */
class Rar5Reader(file: File) : Closeable {

    /**
     * Thrown by extract when the current member carries an encryption record.
     */
    class Rar5LockedException(message: String) : IOException(message)

    /** A member of the archive. [size] is the unpacked size, or -1 when the archive does not know it. */
    class Header(
        val name: String,
        val size: Long,
        val isFile: Boolean,
        val isEncrypted: Boolean,
    )

    /**
     * What extract and unpack need besides the public header. method 0 means the data area is
     * copied as is; any other method goes through the decompressor, which accepts only version 0.
     * dictionarySize, crc and hash come from the file header, and hash is null unless a hash
     * record of type 0 is present.
     */
    private class FileEntry(
        val header: Header,
        val dataStart: Long,
        val dataSize: Long,
        val method: Int,
        val version: Int,
        val solid: Boolean,
        val dictionarySize: Long,
        val crc: Int?,
        val hash: ByteArray?,
        val split: Boolean,
    )

    /**
     * One handle serves both header parsing and DataAreaInput. Each use seeks before it reads, so
     * nothing else may move the pointer while a member's data is being read.
     */
    private val input = RandomAccessFile(file, "r")
    /**
     * Starts just past the signature. Each header moves it to that header's data start plus its
     * data size.
     */
    private var nextHeaderAt = SIGNATURE.size.toLong()
    private var current: FileEntry? = null
    /**
     * Set by extract, so each member can be extracted at most once. It also tells nextHeader
     * whether a solid member still has to be unpacked.
     */
    private var currentDone = false
    /**
     * Taken from bit 0x0004 of the main header's archive flags. It changes how members are skipped
     * and how large the window is.
     */
    private var solidArchive = false
    /**
     * Kept for the reader's lifetime, so its window and tables carry over from one member to the
     * next solid member.
     */
    private val unpacker = Unpacker()

    init {
        val signature = ByteArray(SIGNATURE.size)
        // A file shorter than the signature ends in EOFException, which is reported the same way
        // as a wrong signature.
        try {
            input.readFully(signature)
        } catch (e: EOFException) {
            // The handle is closed before throwing, because a constructor that fails leaves no
            // object for the caller to close.
            input.close()
            throw IOException("Not a RAR 5 archive")
        }
        if (!signature.contentEquals(SIGNATURE)) {
            input.close()
            throw IOException("Not a RAR 5 archive")
        }
    }

    /** The next member, or null at the end of the archive. */
    fun nextHeader(): Header? {
        // In a solid archive a member that was not extracted is still unpacked, since the next
        // member goes on from its dictionary.
        current?.let { skipped ->
            if (!currentDone && solidArchive && skipped.method != 0 && !skipped.header.isEncrypted) {
                // The output is discarded and no size, CRC or hash check is made; only the window
                // and the decoder state move on.
                unpack(skipped, NullOutputStream)
            }
        }
        current = null
        currentDone = false
        while (true) {
            // Reaching the end of the file without an end header also ends the walk.
            if (nextHeaderAt >= input.length()) return null
            input.seek(nextHeaderAt)
            // Each header starts with a little-endian CRC32, then its size as a vint, then a body
            // of that many bytes.
            val storedCrc = readIntLE()
            // The raw size bytes are kept because the CRC covers them together with the body.
            val sizeBytes = readVintBytes()
            val headerSize = VintReader(sizeBytes, 0).next()
            // The size must be between 1 and MAX_HEADER_SIZE, which bounds the body allocation
            // below.
            if (headerSize <= 0 || headerSize > MAX_HEADER_SIZE) throw IOException("Damaged RAR header")
            val body = ByteArray(headerSize.toInt())
            input.readFully(body)
            val crc = CRC32().apply { update(sizeBytes); update(body) }
            if (crc.value.toInt() != storedCrc) throw IOException("Damaged RAR header")
            // The data area, if any, follows the body directly.
            val dataStart = input.filePointer

            val fields = VintReader(body, 0)
            val type = fields.next().toInt()
            val flags = fields.next()
            // Flag 0x0001 means an extra-area size follows, and flag 0x0002 means a data size
            // follows; without them both count as 0.
            val extraSize = if (flags and 0x0001L != 0L) fields.next() else 0L
            val dataSize = if (flags and 0x0002L != 0L) fields.next() else 0L
            // This is set before dispatching on the type, so skipped service headers and returned
            // file headers both leave the reader at the following header.
            nextHeaderAt = dataStart + dataSize
            // The extra area is the tail of the body. For example, a 40-byte body with extraSize
            // 12 has its extra records at 28..39.
            val extraStart = body.size - extraSize.toInt()
            when (type) {
                // In the main header, the first vint after the common fields holds the archive
                // flags.
                HEAD_MAIN -> solidArchive = fields.next() and 0x0004L != 0L
                HEAD_FILE -> {
                    val entry = readFileHeader(fields, body, extraStart, flags, dataStart, dataSize)
                    current = entry
                    return entry.header
                }
                // Headers that follow an archive encryption header are themselves encrypted.
                HEAD_CRYPT -> return Header("", -1, isFile = false, isEncrypted = true)
                HEAD_END -> return null
                else -> {} // service headers (comment, recovery record, …)
            }
        }
    }

    private fun readFileHeader(
        fields: VintReader, body: ByteArray, extraStart: Int, flags: Long, dataStart: Long, dataSize: Long,
    ): FileEntry {
        // File flags: 0x0001 directory, 0x0002 a 4-byte time follows, 0x0004 a CRC32 follows,
        // 0x0008 unpacked size unknown.
        val fileFlags = fields.next()
        val unpackedSize = fields.next()
        fields.next() // attributes
        if (fileFlags and 0x0002L != 0L) fields.skip(4) // modification time
        val crc = if (fileFlags and 0x0004L != 0L) fields.int32() else null
        // Compression info packs bits 0-5 version, bit 6 solid, bits 7-9 method and bits 10-13 a
        // dictionary exponent. For example, 0x580 gives version 0, not solid, method 3 and
        // dictionary 0x20000 shl 1 = 0x40000.
        val compression = fields.next()
        fields.next() // host OS
        val nameLength = fields.next().toInt()
        // The name starts where the fields stop and runs nameLength bytes. position is not
        // advanced because nothing after the name is read through fields.
        val name = String(body, fields.position, nameLength, Charsets.UTF_8)

        var encrypted = false
        var link = false
        var hash: ByteArray? = null
        val extra = VintReader(body, extraStart)
        while (extra.position < body.size) {
            // A record's size counts from the byte after the size vint, so recordEnd is fixed
            // before the type is read.
            val size = extra.next().toInt()
            val recordEnd = extra.position + size
            when (extra.next().toInt()) {
                EXTRA_CRYPT -> encrypted = true
                // Only hash type 0 is taken, as the 32 bytes after the type vint; any other type
                // leaves hash null.
                EXTRA_HASH -> if (extra.next() == 0L) hash = body.copyOfRange(extra.position, extra.position + 32)
                EXTRA_REDIRECTION -> link = true
            }
            // Jumping to recordEnd skips whatever part of a record was not read, including every
            // unknown record type.
            extra.position = recordEnd
        }
        return FileEntry(
            header = Header(
                name = name,
                size = if (fileFlags and 0x0008L != 0L) -1 else unpackedSize,
                isFile = fileFlags and 0x0001L == 0L && !link,
                isEncrypted = encrypted,
            ),
            dataStart = dataStart,
            dataSize = dataSize,
            method = ((compression shr 7) and 7).toInt(),
            version = (compression and 0x3F).toInt(),
            solid = compression and 0x40L != 0L,
            dictionarySize = 0x20000L shl ((compression shr 10) and 0xF).toInt(),
            crc = crc,
            hash = hash,
            split = flags and 0x0018L != 0L,
        )
    }

    /** Writes the current member's data to [out]. */
    fun extract(out: OutputStream) {
        // Extract needs a member returned by nextHeader; after a placeholder or the end of the
        // archive there is none.
        val entry = current ?: throw IllegalStateException("No current member")
        if (currentDone) throw IllegalStateException("The member was already read")
        // This is set before the encryption and split checks, so even a failed call counts as
        // read, and nextHeader will not unpack the member afterwards.
        currentDone = true
        if (entry.header.isEncrypted) throw Rar5LockedException("locked")
        if (entry.split) throw IOException("Split archives are not supported")
        // Every byte reaches out and is also counted and hashed on the way, so the checks below
        // see exactly what the caller got.
        val checked = CheckingOutputStream(out)
        if (entry.method == 0) {
            input.seek(entry.dataStart)
            // Stored data is copied straight from the archive and never enters the decompressor's
            // window.
            DataAreaInput(entry).copyTo(checked)
        } else {
            unpack(entry, checked)
        }
        // The checks run only after all data is written, so the caller already holds the bytes
        // when damage is reported. Each check is skipped when the archive does not carry that
        // value.
        if (entry.header.size >= 0 && checked.count != entry.header.size) throw IOException("Damaged RAR data")
        if (entry.crc != null && checked.crc.value.toInt() != entry.crc) throw IOException("Damaged RAR data")
        if (entry.hash != null && !checked.blake.digest().contentEquals(entry.hash)) throw IOException("Damaged RAR data")
    }

    private fun unpack(entry: FileEntry, out: OutputStream) {
        // Only compression version 0 is decoded.
        if (entry.version != 0) throw IOException("Unsupported RAR compression version ${entry.version}")
        input.seek(entry.dataStart)
        // The known size, or -1, sets where output stops. solid and solidArchive decide whether
        // the window is kept and how large it is.
        unpacker.unpack(BitInput(DataAreaInput(entry)), out, entry.header.size, entry.dictionarySize, entry.solid, solidArchive)
    }

    override fun close() = input.close()

    private fun readIntLE(): Int {
        val b = ByteArray(4)
        input.readFully(b)
        // Little-endian: bytes 01 02 03 04 give 0x04030201.
        return (b[0].toInt() and 0xFF) or ((b[1].toInt() and 0xFF) shl 8) or
            ((b[2].toInt() and 0xFF) shl 16) or ((b[3].toInt() and 0xFF) shl 24)
    }

    /** The bytes of one variable-length integer: 7 bits a byte, low bits first, high bit set to go on. */
    private fun readVintBytes(): ByteArray {
        // Ten bytes carry 70 bits, enough for a 64-bit value. A longer run of continuation bytes
        // counts as damage.
        val bytes = ArrayList<Byte>()
        while (bytes.size < 10) {
            val b = input.read()
            if (b < 0) throw EOFException()
            bytes.add(b.toByte())
            if (b and 0x80 == 0) return bytes.toByteArray()
        }
        throw IOException("Damaged RAR header")
    }

    /**
     * Decodes vints from a byte array. position is public so callers can read raw bytes, such as
     * the name and hash, in between.
     */
    private class VintReader(private val bytes: ByteArray, var position: Int) {
        fun next(): Long {
            var value = 0L
            var shift = 0
            while (position < bytes.size && shift < 64) {
                val b = bytes[position++].toInt() and 0xFF
                // Each byte adds its low 7 bits above the ones before. For example, 0xAC 0x02
                // gives 0x2C + (2 shl 7) = 300.
                value = value or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return value
                shift += 7
            }
            // Reached when the array ends inside a vint or the value runs past 64 bits.
            throw IOException("Damaged RAR header")
        }

        fun int32(): Int {
            // A little-endian 32-bit field, bounds-checked against the array.
            if (position + 4 > bytes.size) throw IOException("Damaged RAR header")
            var value = 0
            for (i in 0 until 4) value = value or ((bytes[position + i].toInt() and 0xFF) shl (8 * i))
            position += 4
            return value
        }

        fun skip(count: Int) {
            // No bound is checked here; a later next() past the end throws.
            position += count
        }
    }

    /** The data area of one member, read from the archive file. */
    private inner class DataAreaInput(entry: FileEntry) : InputStream() {
        /**
         * Caps reads at the member's data size; the caller must first seek input to dataStart.
         */
        private var remaining = entry.dataSize

        override fun read(): Int {
            if (remaining <= 0) return -1
            remaining--
            return input.read()
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (remaining <= 0) return -1
            val n = input.read(b, off, minOf(len.toLong(), remaining).toInt())
            // Only bytes actually read are counted, and -1 from the file passes through as end of
            // stream.
            if (n > 0) remaining -= n
            return n
        }
    }

    private class CheckingOutputStream(private val out: OutputStream) : OutputStream() {
        /**
         * The CRC32, the hash and count cover the same bytes, because single-byte writes go
         * through the array write below.
         */
        val crc = CRC32()
        val blake = Blake2s()
        var count = 0L

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            crc.update(b, off, len)
            blake.update(b, off, len)
            count += len
        }
    }

    private object NullOutputStream : OutputStream() {
        /**
         * A sink for solid members that are decoded only to move the window on.
         */
        override fun write(b: Int) {}
        override fun write(b: ByteArray, off: Int, len: Int) {}
    }

    /** Reads bits most significant first; past the end of the data it reads zeros. */
    private class BitInput(private val source: InputStream) {
        /**
         * Holds 64 KiB of source bytes so single-bit reads seldom hit the file.
         */
        private val buffer = ByteArray(64 * 1024)
        private var bufferLength = 0
        private var bufferPosition = 0
        /**
         * Bits are shifted in from the right and read from the top of the unread part. Bits above
         * bitCount are ignored, so reading at most 32 bits keeps everything needed within 39 bits
         * of the Long.
         */
        private var bits = 0L
        private var bitCount = 0

        /** Bits taken so far. */
        var position = 0L
            private set

        private fun nextByte(): Int {
            if (bufferPosition == bufferLength) {
                // Once the source ends, read gives -1, the length becomes 0, and every later byte
                // reads as 0.
                bufferLength = maxOf(source.read(buffer), 0)
                bufferPosition = 0
                if (bufferLength == 0) return 0
            }
            return buffer[bufferPosition++].toInt() and 0xFF
        }

        /** The next [count] bits (at most 32) without taking them. */
        fun peek(count: Int): Int {
            while (bitCount < count) {
                bits = (bits shl 8) or nextByte().toLong()
                bitCount += 8
            }
            // For example, unread bits 10110 (bitCount 5) and count 3 give 101 = 5, leaving 10
            // unread.
            return ((bits ushr (bitCount - count)) and ((1L shl count) - 1)).toInt()
        }

        fun skip(count: Int) {
            peek(count)
            bitCount -= count
            position += count
        }

        fun read(count: Int): Int = peek(count).also { skip(count) }

        /**
         * position counts from the start of the member's data, which begins on a byte. For
         * example, at position 13 it skips 3 bits.
         */
        fun alignToByte() = skip(((8 - position % 8) % 8).toInt())
    }

    /** A canonical Huffman code, read by the code lengths of its symbols. */
    private class HuffmanTable(private val size: Int) {
        /**
         * limits[l] is the 16-bit left-aligned code value just past the last code of length l, and
         * firstIndex[l] is where symbols of length l start in symbols.
         */
        private val limits = IntArray(16)
        private val firstIndex = IntArray(16)
        private val symbols = IntArray(size)

        /**
         * Symbols are ordered by code length, then by symbol number. For example, lengths A=1,
         * B=2, C=2 give codes 0, 10 and 11, limits[1] = 0x8000, limits[2] = 0x10000, firstIndex[2]
         * = 1 and symbols [A, B, C].
         */
        fun build(lengths: IntArray, offset: Int) {
            val counts = IntArray(16)
            for (i in 0 until size) counts[lengths[offset + i]]++
            counts[0] = 0
            var upper = 0
            for (length in 1 until 16) {
                // upper is the count of codes up to this length, scaled by 2 at each step to the
                // next length's code space.
                upper += counts[length]
                limits[length] = upper shl (16 - length)
                upper *= 2
                firstIndex[length] = firstIndex[length - 1] + counts[length - 1]
            }
            val next = firstIndex.copyOf()
            // Cleared so a rebuilt table does not keep symbols from the previous build.
            symbols.fill(0)
            for (symbol in 0 until size) {
                val length = lengths[offset + symbol]
                if (length != 0) symbols[next[length]++] = symbol
            }
        }

        fun decode(input: BitInput): Int {
            // The lowest bit is dropped before comparing, and codes longer than 14 bits are all
            // decoded as length 15.
            val field = input.peek(16) and 0xFFFE
            var length = 15
            for (l in 1 until 15) {
                if (field < limits[l]) {
                    length = l
                    break
                }
            }
            input.skip(length)
            // Continuing the example, field 0xC000 is not below 0x8000 but is below 0x10000, so
            // the length is 2 and index = 1 + ((0xC000 - 0x8000) ushr 14) = 2, which is C.
            val index = firstIndex[length] + ((field - limits[length - 1]) ushr (16 - length))
            // An index outside the table decodes as symbol 0.
            return if (index in 0 until size) symbols[index] else 0
        }
    }

    /**
     * start is an absolute position in the decompressor's output, length is in bytes, and channels
     * is used only by the delta filter.
     */
    private class Filter(val start: Long, val length: Int, val type: Int, val channels: Int)

    /** The RAR 5.0 decompressor: LZ matches over a sliding dictionary, Huffman coded, with filters. */
    private class Unpacker {
        /**
         * Always a power of two, so (position and mask) wraps an absolute position into the array.
         */
        private var window = ByteArray(0)
        private var mask = 0L
        /**
         * Bytes decoded since the window was last reset. It keeps growing across solid members and
         * is never wrapped itself.
         */
        private var position = 0L
        /**
         * Bytes already handed to out, on the same scale as position. The gap between them must
         * stay below window.size - MARGIN.
         */
        private var written = 0L
        /**
         * Where the current member started in position; filters use offsets from here.
         */
        private var fileStart = 0L
        /**
         * The output stops at this position, even if the block data decodes further.
         */
        private var limit = Long.MAX_VALUE
        /**
         * The four latest match distances, newest first.
         */
        private val distances = LongArray(4)
        private var lastLength = 0
        private val filters = ArrayDeque<Filter>()
        private var tablesRead = false
        /**
         * Code lengths of the main, distance, low-distance and repeat tables, in that order.
         */
        private val levels = IntArray(TABLE_SIZE)
        private val lengthCodes = HuffmanTable(BC)
        private val mainCodes = HuffmanTable(NC)
        private val distanceCodes = HuffmanTable(DC)
        private val lowDistanceCodes = HuffmanTable(LDC)
        private val repeatCodes = HuffmanTable(RC)
        private lateinit var out: OutputStream

        fun unpack(
            input: BitInput, out: OutputStream, size: Long, dictionarySize: Long, solid: Boolean, solidArchive: Boolean,
        ) {
            this.out = out
            // A solid member reuses the window, positions, distances and tables of the previous
            // member; any other member starts fresh.
            val continuing = solid && window.isNotEmpty()
            if (!continuing) {
                // A member that fits in its dictionary needs a window only its own size, unless
                // the members after it go on from this window.
                var windowSize = if (size >= 0 && size + MARGIN < dictionarySize && !solidArchive) size + MARGIN else dictionarySize
                // When the whole dictionary is used, it is raised to at least MIN_WINDOW. For
                // example, a 0x20000 dictionary gets an 0x800000 window.
                if (windowSize >= dictionarySize) windowSize = maxOf(windowSize, MIN_WINDOW)
                // The smallest power of two not below windowSize. For example, 0x800000 gives
                // highestOneBit(0x7FFFFF) shl 1 = 0x800000.
                val needed = java.lang.Long.highestOneBit(maxOf(windowSize - 1, 1L)) shl 1
                if (needed > Int.MAX_VALUE.toLong() + 1) throw IOException("RAR dictionary too large")
                // A window of the right size is reused without clearing it.
                if (window.size.toLong() != needed) window = ByteArray(needed.toInt())
                mask = needed - 1
                position = 0
                written = 0
                distances.fill(0)
                lastLength = 0
                tablesRead = false
            }
            // The member's output begins at the current position, which may be far into the window
            // in a solid archive.
            fileStart = position
            limit = if (size >= 0) position + size else Long.MAX_VALUE
            // Filters from a previous member do not carry over.
            filters.clear()

            var blockEnd = readBlockHeader(input)
            var lastBlock = lastBlockFlag
            while (true) {
                // Decoding runs to the end of the last block, not to the member size; flush trims
                // the output at limit.
                if (input.position >= blockEnd) {
                    if (lastBlock) break
                    blockEnd = readBlockHeader(input)
                    lastBlock = lastBlockFlag
                    continue
                }
                // Writing out before the gap reaches the window size keeps a match from
                // overwriting bytes that have not yet been written.
                if (position - written >= window.size - MARGIN) flush(false)
                val symbol = mainCodes.decode(input)
                // Symbols below 256 are literals, 256 is a filter, 257 repeats the last match, 258
                // to 261 reuse one of the four recent distances, and 262 upwards are new matches
                // whose length slot is symbol - 262.
                when {
                    symbol < 256 -> {
                        window[(position and mask).toInt()] = symbol.toByte()
                        position++
                    }
                    symbol >= 262 -> {
                        var length = slotToLength(input, symbol - 262)
                        val slot = distanceCodes.decode(input)
                        var distance = 1L
                        val bitCount: Int
                        // Slots 0 to 3 are distances 1 to 4. Higher slots take a base of (2 or low
                        // bit) shl (slot / 2 - 1) plus extra bits. For example, slot 5 gives 7 or
                        // 8.
                        if (slot < 4) {
                            bitCount = 0
                            distance += slot
                        } else {
                            bitCount = slot / 2 - 1
                            distance += (2L or (slot and 1).toLong()) shl bitCount
                        }
                        if (bitCount > 0) {
                            // With 4 or more extra bits, the high bits are read raw and the low 4
                            // come from the low-distance table. For example, slot 10 gives 33 to
                            // 48.
                            if (bitCount >= 4) {
                                if (bitCount > 4) distance += input.read(bitCount - 4).toLong() shl 4
                                distance += lowDistanceCodes.decode(input)
                            } else {
                                distance += input.read(bitCount)
                            }
                        }
                        // Longer distances add 1 to the length above 0x100, 2 above 0x2000 and 3
                        // above 0x40000.
                        if (distance > 0x100) {
                            length++
                            if (distance > 0x2000) {
                                length++
                                if (distance > 0x40000) length++
                            }
                        }
                        for (i in 3 downTo 1) distances[i] = distances[i - 1]
                        distances[0] = distance
                        lastLength = length
                        copy(length, distance)
                    }
                    symbol == 256 -> readFilter(input)
                    // Does nothing if no match has come yet in this window.
                    symbol == 257 -> if (lastLength != 0) copy(lastLength, distances[0])
                    else -> {
                        val index = symbol - 258
                        val distance = distances[index]
                        // Moves the chosen distance to the front. For example, [a, b, c, d] with
                        // symbol 260 becomes [c, a, b, d].
                        for (i in index downTo 1) distances[i] = distances[i - 1]
                        distances[0] = distance
                        val length = slotToLength(input, repeatCodes.decode(input))
                        lastLength = length
                        copy(length, distance)
                    }
                }
            }
            // The final flush also filters and writes blocks whose filter runs past what was
            // decoded.
            flush(true)
        }

        /**
         * Set by readBlockHeader as a second result beside the block end.
         */
        private var lastBlockFlag = false

        /** Reads a block header and, when present, the tables; returns the block's end in bits. */
        private fun readBlockHeader(input: BitInput): Long {
            // Each block header starts on a byte boundary.
            input.alignToByte()
            // Flags: bits 0-2 give the used bits in the block's last byte minus 1, bits 3-4 the
            // size byte count minus 1, bit 6 marks the last block and bit 7 says tables follow.
            val flags = input.read(8)
            val byteCount = ((flags shr 3) and 3) + 1
            if (byteCount == 4) throw IOException("Damaged RAR data")
            val checksum = input.read(8)
            var blockSize = 0
            for (i in 0 until byteCount) blockSize += input.read(8) shl (8 * i)
            // An XOR of a fixed seed, the flags and each size byte, kept to 8 bits.
            val expected = (0x5A xor flags xor blockSize xor (blockSize shr 8) xor (blockSize shr 16)) and 0xFF
            if (checksum != expected) throw IOException("Damaged RAR data")
            val blockStart = input.position / 8
            lastBlockFlag = flags and 0x40 != 0
            // A block may go on with the previous tables, but the first block of a fresh window
            // must bring its own.
            if (flags and 0x80 != 0) readTables(input) else if (!tablesRead) throw IOException("Damaged RAR data")
            // The end is in bits. For example, blockStart 10, blockSize 5 and low flag bits 2 give
            // (10 + 5 - 1) * 8 + 3 = 115, that is 3 bits into byte 14.
            return (blockStart + blockSize - 1) * 8 + (flags and 7) + 1
        }

        private fun readTables(input: BitInput) {
            val bitLengths = IntArray(BC)
            var i = 0
            while (i < BC) {
                // Each of the 20 length-code lengths takes 4 bits. A 15 is followed by a count: 0
                // keeps a real 15, and n gives n + 2 zero lengths. For example, 15 then 3 gives 5
                // zeros.
                val length = input.read(4)
                if (length == 15) {
                    val zeros = input.read(4)
                    if (zeros == 0) {
                        bitLengths[i++] = 15
                    } else {
                        repeat(zeros + 2) { if (i < BC) bitLengths[i++] = 0 }
                    }
                } else {
                    bitLengths[i++] = length
                }
            }
            lengthCodes.build(bitLengths, 0)
            i = 0
            while (i < TABLE_SIZE) {
                val number = lengthCodes.decode(input)
                when {
                    // 0 to 15 are lengths; 16 and 17 repeat the previous length 3 to 10 or 11 to
                    // 138 times; 18 and 19 write that many zeros.
                    number < 16 -> levels[i++] = number
                    number < 18 -> {
                        val count = if (number == 16) input.read(3) + 3 else input.read(7) + 11
                        // There is no previous length to repeat at the first entry.
                        if (i == 0) throw IOException("Damaged RAR data")
                        repeat(count) { if (i < TABLE_SIZE) { levels[i] = levels[i - 1]; i++ } }
                    }
                    else -> {
                        val count = if (number == 18) input.read(3) + 3 else input.read(7) + 11
                        repeat(count) { if (i < TABLE_SIZE) levels[i++] = 0 }
                    }
                }
            }
            mainCodes.build(levels, 0)
            // One shared length run is split at fixed offsets into the four tables, NC, DC, LDC
            // and RC entries long.
            distanceCodes.build(levels, NC)
            lowDistanceCodes.build(levels, NC + DC)
            repeatCodes.build(levels, NC + DC + LDC)
            tablesRead = true
        }

        private fun slotToLength(input: BitInput, slot: Int): Int {
            // Slots 0 to 7 are lengths 2 to 9. Above that, the length is 2 + ((4 or low two bits)
            // shl (slot / 4 - 1)) plus extra bits. For example, slot 9 gives 12 or 13.
            if (slot < 8) return 2 + slot
            val bitCount = slot / 4 - 1
            return 2 + ((4 or (slot and 3)) shl bitCount) + input.read(bitCount)
        }

        private fun readFilterData(input: BitInput): Int {
            // One to four little-endian bytes, chosen by a 2-bit count.
            val byteCount = input.read(2) + 1
            var data = 0
            for (i in 0 until byteCount) data += input.read(8) shl (8 * i)
            return data
        }

        private fun readFilter(input: BitInput) {
            // Masked to treat a 4-byte value as unsigned.
            val start = readFilterData(input).toLong() and 0xFFFFFFFFL
            var length = readFilterData(input)
            // An out-of-range length becomes 0, and flush drops such a filter once output passes
            // its start.
            if (length < 0 || length > MAX_FILTER_BLOCK) length = 0
            val type = input.read(3)
            // Only the delta filter has channels, from 1 to 32.
            val channels = if (type == FILTER_DELTA) input.read(5) + 1 else 0
            // The start is relative to where decoding stands when the filter symbol is read.
            filters.addLast(Filter(position + start, length, type, channels))
        }

        private fun copy(length: Int, distance: Long) {
            var source = position - distance
            repeat(length) {
                // Copying one byte at a time lets a match overlap itself. For example, distance 1
                // and length 4 after 'a' gives "aaaa". Sources before position 0 read as 0.
                window[(position and mask).toInt()] = if (source < 0) 0 else window[(source and mask).toInt()]
                position++
                source++
            }
        }

        /** Writes what is decoded, filtering the blocks filters cover; [final] also writes a filter's partial block. */
        private fun flush(final: Boolean) {
            // Nothing past limit is written, so extra decoded bytes are dropped.
            val end = minOf(position, limit)
            while (written < end) {
                val filter = filters.firstOrNull()
                // A filter whose block ends at or before written can no longer apply and is
                // discarded.
                if (filter == null || filter.start + filter.length <= written) {
                    if (filter != null) {
                        filters.removeFirst()
                        continue
                    }
                    writeWindow(written, end)
                    written = end
                    break
                }
                // Plain bytes up to the next filter's start go out unchanged.
                if (filter.start > written) {
                    val stop = minOf(filter.start, end)
                    writeWindow(written, stop)
                    written = stop
                    continue
                }
                val filterEnd = filter.start + filter.length
                // A block not yet fully decoded waits for a later flush, unless this is the final
                // one.
                if (filterEnd > end && !final) break
                val blockEnd = minOf(filterEnd, end)
                // The block is copied out so filtering leaves the window unchanged for later
                // matches.
                val data = ByteArray((blockEnd - written).toInt()) { window[((written + it) and mask).toInt()] }
                // Filters get the block's offset within the member, not its absolute position.
                val result = applyFilter(filter, data, written - fileStart)
                out.write(result)
                written = blockEnd
                filters.removeFirst()
            }
            // If a pending filter block still fills the window, decoding on would overwrite it, so
            // this counts as damage.
            if (position - written >= window.size - MARGIN) throw IOException("Damaged RAR data")
        }

        private fun writeWindow(from: Long, to: Long) {
            var start = from
            while (start < to) {
                val index = (start and mask).toInt()
                // A range that wraps is written in two pieces. For example, a window of 16 from 14
                // to 18 writes indexes 14..15, then 0..1.
                val count = minOf(to - start, (window.size - index).toLong()).toInt()
                out.write(window, index, count)
                start += count
            }
        }

        private fun applyFilter(filter: Filter, data: ByteArray, fileOffset: Long): ByteArray {
            when (filter.type) {
                FILTER_E8, FILTER_E8E9 -> {
                    val second = if (filter.type == FILTER_E8E9) 0xE9 else 0xE8
                    var i = 0
                    // After each 0xE8 (or 0xE9 for FILTER_E8E9) byte, the next 4 bytes are a
                    // little-endian value. offset is that value's place in the member modulo
                    // FILE_SIZE. Values from 0 below FILE_SIZE get offset subtracted, and negative
                    // values that stay non-negative with offset added get FILE_SIZE added. The 4
                    // bytes are then skipped, and the scan stops when fewer than 5 bytes remain.
                    while (i + 4 < data.size) {
                        val b = data[i++].toInt() and 0xFF
                        if (b == 0xE8 || b == second) {
                            val offset = ((i + fileOffset) % FILE_SIZE).toInt()
                            val address = readInt(data, i)
                            if (address < 0) {
                                if (address + offset >= 0) writeInt(data, i, address + FILE_SIZE)
                            } else if (address < FILE_SIZE) {
                                writeInt(data, i, address - offset)
                            }
                            i += 4
                        }
                    }
                    return data
                }
                FILTER_ARM -> {
                    var i = 0
                    while (i + 3 < data.size) {
                        // Only whole 4-byte words whose top byte is 0xEB change. Their low 24 bits
                        // lose (word offset in the member) / 4, and the top byte is kept.
                        if (data[i + 3].toInt() and 0xFF == 0xEB) {
                            var offset = (data[i].toInt() and 0xFF) or ((data[i + 1].toInt() and 0xFF) shl 8) or
                                ((data[i + 2].toInt() and 0xFF) shl 16)
                            offset -= ((fileOffset + i) / 4).toInt()
                            data[i] = offset.toByte()
                            data[i + 1] = (offset shr 8).toByte()
                            data[i + 2] = (offset shr 16).toByte()
                        }
                        i += 4
                    }
                    return data
                }
                FILTER_DELTA -> {
                    val result = ByteArray(data.size)
                    var source = 0
                    // Input bytes are stored channel after channel. Output byte i of a channel is
                    // the previous output of that channel minus the next input byte, mod 256. For
                    // example, with 2 channels and input a, b, c, d the output is -a, -c, -a-b,
                    // -c-d.
                    for (channel in 0 until filter.channels) {
                        var previous = 0
                        var i = channel
                        while (i < data.size) {
                            previous = (previous - data[source++]) and 0xFF
                            result[i] = previous.toByte()
                            i += filter.channels
                        }
                    }
                    return result
                }
                else -> return data
            }
        }

        private fun readInt(data: ByteArray, i: Int): Int =
            (data[i].toInt() and 0xFF) or ((data[i + 1].toInt() and 0xFF) shl 8) or
                ((data[i + 2].toInt() and 0xFF) shl 16) or ((data[i + 3].toInt() and 0xFF) shl 24)

        private fun writeInt(data: ByteArray, i: Int, value: Int) {
            for (k in 0 until 4) data[i + k] = (value shr (8 * k)).toByte()
        }
    }

    private companion object {
        /**
         * Compared with the first bytes of the file.
         */
        val SIGNATURE = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00)
        const val MAX_HEADER_SIZE = 2 * 1024 * 1024L
        const val HEAD_MAIN = 1
        const val HEAD_FILE = 2
        const val HEAD_CRYPT = 4
        const val HEAD_END = 5
        const val EXTRA_CRYPT = 1
        const val EXTRA_HASH = 2
        const val EXTRA_REDIRECTION = 5

        // Code sizes: bit lengths, main (literals, filter, repeats, length slots), distance
        // slots, low distance bits, repeat lengths.
        const val BC = 20
        /**
         * The main table covers 256 literals, symbols 256 to 261 and 44 length slots.
         */
        const val NC = 306
        const val DC = 64
        const val LDC = 16
        const val RC = 44
        /**
         * 430 code lengths in all, read as one run in readTables.
         */
        const val TABLE_SIZE = NC + DC + LDC + RC

        /**
         * The filter type is a 3-bit field; types above 3 leave data unchanged.
         */
        const val FILTER_DELTA = 0
        const val FILTER_E8 = 1
        const val FILTER_E8E9 = 2
        const val FILTER_ARM = 3
        const val MAX_FILTER_BLOCK = 0x400000
        /**
         * The modulus for the offsets of the E8 and E8E9 filters.
         */
        const val FILE_SIZE = 0x1000000

        /** Room kept free in the window: more than the longest match. */
        const val MARGIN = 0x2000L
        /** Room for a whole filter block besides the dictionary. */
        const val MIN_WINDOW = 0x800000L
    }
}
