package com.garrelia.core.epub

/**
 * LZX decompression as used by CHM files.
 *
 * Keeps the sliding window, the LRU offsets and the E8 translation state between calls to
 * [decodeChunk]; [reset] starts a new stream.
 *
 * @param windowBits window size exponent (15..21)
 */
internal class LzxDecoder(windowBits: Int) {
    class LzxException : Exception("Damaged LZX data")

    /** Window size in bytes. */
    private val windowSize = 1 shl windowBits

    /** Sliding window of 2^windowBits bytes. */
    private val window = ByteArray(windowSize)
    private var windowPos = 0

    // LRU offsets.
    private var offset0 = 1
    private var offset1 = 1
    private var offset2 = 1

    private var headerRead = false

    private var blockType = 0
    private var blockSize = 0

    /** Number of bytes remaining in the current block. */
    private var blockRemaining = 0

    private var frameCount = 0

    /** E8 translation file size read from the stream header; 0 disables the translation. */
    private var e8FileSize = 0

    /** Output bytes already counted by the E8 translation. */
    private var bytesSeen = 0

    /**
     * E8 translation enabled: set by Uncompressed blocks and by main trees that contain
     * the symbol 0xE8.
     */
    private var e8Enabled = false

    private val lengthLengths = ByteArray(LENGTH_MAXSYMBOLS)

    private var mainTree = HuffmanTable(ByteArray(0))
    private var lengthTree = HuffmanTable(ByteArray(0))
    private var alignedTree = HuffmanTable(ByteArray(0))

    init {
        require(windowBits in 15..21)
    }

    /** Main tree size: 256 literals plus 8 length headers per position slot of the window size. */
    private val mainTreeSize: Int = MAINTREE_ELEMENTS + (intArrayOf(30, 32, 34, 36, 38, 42, 50)[windowBits - 15] shl 3)

    /**
     * Holds mainTreeSize entries, e.g. 256 + 30*8 = 496 for windowBits 15 and 256 + 50*8 = 656 for
     * windowBits 21.
     */
    private val mainLengths = ByteArray(mainTreeSize)

    fun reset() {
        offset0 = 1
        offset1 = 1
        offset2 = 1
        headerRead = false
        frameCount = 0
        blockRemaining = 0
        blockType = 0
        bytesSeen = 0
        e8Enabled = false
        windowPos = 0
        // The Huffman trees are not cleared: every compressed block rebuilds the ones it uses.
        mainLengths.fill(0)
        // Code lengths are read as deltas against the previous tree's lengths, so a new stream
        // must start from all zeros.
        lengthLengths.fill(0)
    }

    // ---------------------------------------------------------------- Entry point

    /**
     * Decodes the next [chunkLength] bytes from [input] and undoes the E8 translation on them.
     */
    fun decodeChunk(input: ByteArray, chunkLength: Int): ByteArray {
        // Output is a slice of the window, so a chunk can never be larger than the window.
        if (chunkLength <= 0 || chunkLength > windowSize) throw LzxException()
        val output = decodeBlocks(input, chunkLength)
        undoE8Translation(output)
        return output
    }

    // ---------------------------------------------------------------- Block loop

    private fun decodeBlocks(input: ByteArray, outputLength: Int): ByteArray {
        val r = BitReader(input)

        // Normalizes the position in the sliding window.
        windowPos = windowPos and (windowSize - 1)
        // The result is copied from here after the loop, so this chunk must not wrap past the
        // window end.
        val windowStart = windowPos

        if (!headerRead) {
            var high = 0
            var low = 0
            if (r.readBits(1) != 0) {
                // Reads the 32-bit E8 file size (high 16 bits, low 16 bits).
                high = r.readBits(16)
                low = r.readBits(16)
            }
            // With the flag bit 0, the size stays 0 and the E8 translation stays off for the whole
            // stream.
            e8FileSize = (high shl 16) or low
            headerRead = true
        }

        var bytesTodo = outputLength
        while (bytesTodo > 0) {
            if (blockRemaining <= 0) {
                // End of previous Uncompressed block: align on a 2-byte boundary.
                if (blockType == CONTENT_UNCOMPRESSED) {
                    // An Uncompressed block of odd size is followed by one padding byte.
                    if ((blockSize and 1) != 0) {
                        r.position += 1
                    }
                    r.clearBits()
                }

                val type = r.readBits(3)
                // Types 0 and 4..7 are rejected.
                if (type !in CONTENT_VERBATIM..CONTENT_UNCOMPRESSED) throw LzxException()
                blockType = type
                // Reads the uncompressed block size: high 16 bits then low 8 bits.
                blockSize = (r.readBits(16) shl 8) or r.readBits(8)
                // A block can span several chunks; blockRemaining carries the rest to the next
                // call.
                // A negative remainder holds match bytes that ran past the previous block's end.
                blockRemaining += blockSize

                when (blockType) {
                    CONTENT_VERBATIM -> {
                        readCodeLengths(mainLengths, 0, 256, r)
                        readCodeLengths(mainLengths, 256, mainTreeSize, r)
                        mainTree = HuffmanTable(mainLengths)
                        if (mainLengths[0xE8].toInt() != 0) e8Enabled = true
                        readCodeLengths(lengthLengths, 0, LENGTH_MAXSYMBOLS, r)
                        lengthTree = HuffmanTable(lengthLengths)
                    }
                    CONTENT_ALIGNED -> {
                        // In an Aligned block the 8 aligned lengths come before the main and
                        // length trees.
                        val alignedLengths = ByteArray(ALIGNED_MAXSYMBOLS)
                        for (i in 0 until ALIGNED_MAXSYMBOLS) {
                            alignedLengths[i] = r.readBits(ALIGNED_NUMBITS).toByte()
                        }
                        alignedTree = HuffmanTable(alignedLengths)
                        readCodeLengths(mainLengths, 0, 256, r)
                        readCodeLengths(mainLengths, 256, mainTreeSize, r)
                        mainTree = HuffmanTable(mainLengths)
                        if (mainLengths[0xE8].toInt() != 0) e8Enabled = true
                        readCodeLengths(lengthLengths, 0, LENGTH_MAXSYMBOLS, r)
                        lengthTree = HuffmanTable(lengthLengths)
                    }
                    CONTENT_UNCOMPRESSED -> {
                        e8Enabled = true
                        // Gives back the 2 input bytes buffered beyond the first 16 bits, then reads
                        // the 3 LRU offsets (each 32-bit, least significant byte first).
                        r.ensureBits(16)
                        if (r.bitCount > 16) r.position -= 2
                        r.clearBits()
                        // These raw offsets replace the LRU state kept from earlier blocks.
                        offset0 = readLittleEndianInt(r, input)
                        offset1 = readLittleEndianInt(r, input)
                        offset2 = readLittleEndianInt(r, input)
                    }
                }
            }

            // Splits the requested uncompressed data into blocks if necessary.
            var thisRun = blockRemaining
            if (bytesTodo < thisRun) thisRun = bytesTodo
            bytesTodo -= thisRun
            blockRemaining -= thisRun

            // The copy loops assume position < window_size.
            windowPos = windowPos and (windowSize - 1)
            // Literals and raw copies write without wrapping, so the run must end inside the
            // window.
            if (windowPos + thisRun > windowSize) throw LzxException()

            when (blockType) {
                CONTENT_VERBATIM, CONTENT_ALIGNED -> {
                    val isAligned = blockType == CONTENT_ALIGNED
                    while (thisRun > 0) {
                        var mainElement = r.decodeSymbol(mainTree)
                        if (mainElement < 256) {
                            // Literal byte.
                            window[windowPos++] = mainElement.toByte()
                            thisRun--
                        } else {
                            // Match: first half of the symbol -> length header.
                            mainElement -= 256
                            // The mask works because 7 is 0b111. The low 3 bits give the length
                            // header, and header 7 means more length comes from the length tree.
                            // E.g. element 256 + (5 shl 3) + 2 gives length 4, slot 5.
                            var matchLength = mainElement and NUM_PRIMARY_LENGTHS
                            if (matchLength == NUM_PRIMARY_LENGTHS) {
                                matchLength += r.decodeSymbol(lengthTree)
                            }
                            matchLength += MIN_MATCH

                            // Second half of the symbol -> match offset.
                            var matchOffset = mainElement shr 3
                            // Slots 0..2 reuse the three LRU offsets instead of reading extra
                            // bits.
                            if (matchOffset > 2) {
                                // Not a repeated offset: read from the position slot.
                                val footer = EXTRA_BITS[matchOffset]
                                if (isAligned) {
                                    if (footer > 3) {
                                        // The top footer-3 extra bits are read raw and the low 3
                                        // bits come from the aligned tree. E.g. slot 10 (base 32,
                                        // 4 extra bits) gives offsets 30..45.
                                        matchOffset = POSITION_BASE[matchOffset] - 2
                                        matchOffset += (r.readBits(footer - 3) shl 3)
                                        matchOffset += r.decodeSymbol(alignedTree)
                                    } else if (footer == 3) {
                                        matchOffset = POSITION_BASE[matchOffset] - 2 + r.decodeSymbol(alignedTree)
                                    } else if (footer > 0) {
                                        // Fewer than 3 extra bits: read as is.
                                        matchOffset = POSITION_BASE[matchOffset] - 2 + r.readBits(footer)
                                    } else {
                                        // No extra bits: offset 1.
                                        matchOffset = 1
                                    }
                                } else {
                                    if (matchOffset != 3) {
                                        // Offsets are the slot base minus 2. E.g. slot 4 (base 4,
                                        // 1 extra bit) gives offset 2 or 3.
                                        matchOffset = POSITION_BASE[matchOffset] - 2 + r.readBits(footer)
                                    } else {
                                        // Slot 3 has base 3 and no extra bits, so its offset is
                                        // always 3 - 2 = 1.
                                        matchOffset = 1
                                    }
                                }
                                // A new offset pushes the LRU list down by one and drops the
                                // oldest.
                                offset2 = offset1
                                offset1 = offset0
                                offset0 = matchOffset
                            } else if (matchOffset == 0) {
                                matchOffset = offset0
                            } else if (matchOffset == 1) {
                                // Reusing offset1 swaps it with offset0.
                                matchOffset = offset1
                                offset1 = offset0
                                offset0 = matchOffset
                            } else {
                                // (matchOffset == 2)
                                matchOffset = offset2
                                // Reusing offset2 swaps it with offset0.
                                offset2 = offset0
                                offset0 = matchOffset
                            }

                            // Match copy, bytewise (source and destination may overlap and are
                            // handled modulo the window size).
                            if (matchOffset <= 0 || matchOffset > windowSize || windowPos + matchLength > windowSize) {
                                throw LzxException()
                            }
                            // The source may wrap to the window end, reading bytes from earlier
                            // chunks. It must be copied byte by byte: with offset 1 and length 5
                            // the last byte is repeated five times.
                            var runsrc = windowPos - matchOffset
                            if (runsrc < 0) runsrc += windowSize
                            thisRun -= matchLength
                            repeat(matchLength) {
                                window[windowPos++] = window[runsrc]
                                runsrc++
                                if (runsrc == windowSize) runsrc = 0
                            }
                        }
                    }
                    // A final match may run past the run; its extra bytes count against the
                    // block and the chunk.
                    if (thisRun < 0) {
                        blockRemaining += thisRun
                        bytesTodo += thisRun
                        if (bytesTodo < 0) throw LzxException()
                    }
                }
                CONTENT_UNCOMPRESSED -> {
                    // Uncompressed block: raw copy of thisRun bytes from the input stream.
                    if (r.position + thisRun > input.size) throw LzxException()
                    // The bit buffer was cleared after the header, so r.position is the byte where
                    // the raw data starts.
                    System.arraycopy(input, r.position, window, windowPos, thisRun)
                    r.position += thisRun
                    windowPos += thisRun
                }
            }
        }

        if (windowStart + outputLength > windowSize) throw LzxException()
        // A copy is returned, so later chunks overwriting the window leave it unchanged.
        return window.copyOfRange(windowStart, windowStart + outputLength)
    }

    // ---------------------------------------------------------------- E8 correction

    /**
     * Reverses the E8 (x86 call address) translation on [buffer]. Nothing is done after 32768
     * frames or when the header's file size is 0.
     */
    private fun undoE8Translation(buffer: ByteArray) {
        // Every chunk counts as a frame, even when the translation is skipped.
        val frame = frameCount++
        if (frame >= 32768 || e8FileSize == 0) {
            return
        }
        val length = buffer.size
        // Short or untranslated buffers are left unchanged but still advance the stream position.
        if (length <= 10 || !e8Enabled) {
            bytesSeen += length
            return
        }

        var value: Int
        var absOff: Int

        // Stream position of the start of [buffer].
        var i = bytesSeen
        bytesSeen += length

        // An E8 byte in the last 10 bytes is never translated.
        val finalOffs = length - 10
        var curPos = 0

        while (curPos < finalOffs) {
            if (buffer[curPos] != 0xE8.toByte()) {
                curPos++
                i++
                continue
            }
            curPos++
            absOff = (buffer[curPos].toInt() and 0xFF) or
                ((buffer[curPos + 1].toInt() and 0xFF) shl 8) or
                ((buffer[curPos + 2].toInt() and 0xFF) shl 16) or
                ((buffer[curPos + 3].toInt() and 0xFF) shl 24)

            // Only values in -i until e8FileSize are changed. E.g. with i = 100 and file size
            // 1000, 150 becomes 50, -50 becomes 950, and 1200 is left as is.
            if (absOff in (-i)..<e8FileSize) {
                value = if (absOff >= 0) absOff - i else absOff + e8FileSize
                buffer[curPos] = value.toByte()
                buffer[curPos + 1] = (value shr 8).toByte()
                buffer[curPos + 2] = (value shr 16).toByte()
                buffer[curPos + 3] = (value shr 24).toByte()
            }

            curPos += 4
            // curPos already moved past the E8 byte and will skip its 4 operand bytes, so the
            // stream position advances 5.
            i += 5
        }
    }

    // ---------------------------------------------------------------- Code length reading

    /**
     * Reads the code lengths [start] until [end] of [lengths] as deltas coded with a pretree.
     * [lengths] is modified in place.
     */
    private fun readCodeLengths(lengths: ByteArray, start: Int, end: Int, r: BitReader) {
        var x: Int
        val huffTable = ByteArray(PRETREE_MAXSYMBOLS)

        // Reads lengths for Pretree (20 symbols of 4 bits each).
        for (i in 0 until PRETREE_MAXSYMBOLS) {
            huffTable[i] = r.readBits(PRETREE_NUMBITS).toByte()
        }
        val pretreeTree = HuffmanTable(huffTable)

        var i = start
        while (i < end) {
            // Reads the next Huffman symbol from the Pretree.
            var z = r.decodeSymbol(pretreeTree)
            when (z) {
                17 -> { // ZEROES FIRST
                    x = r.readBits(4) + 4
                    // Zero runs cover 4..19 lengths here and 20..51 below. `i < end` stops a run
                    // from writing past the range.
                    while (x-- != 0 && i < end) { lengths[i++] = 0 }
                }
                18 -> { // ZEROES LONG
                    x = r.readBits(5) + 20
                    while (x-- != 0 && i < end) { lengths[i++] = 0 }
                }
                19 -> { // SAME
                    // Repeats 4 or 5 times one length, derived from the next pretree symbol.
                    x = r.readBits(1) + 4
                    z = r.decodeSymbol(pretreeTree)
                    z = lengths[i] - z
                    if (z < 0) z += 17
                    while (x-- != 0 && i < end) { lengths[i++] = z.toByte() }
                }
                else -> { // DELTA
                    // Everything else: delta 0..16 modulo 17.
                    z = lengths[i] - z
                    // Lengths change modulo 17. E.g. previous length 3 and symbol 5 give 3 - 5 +
                    // 17 = 15.
                    if (z < 0) z += 17
                    lengths[i++] = z.toByte()
                }
            }
        }
    }

    // ---------------------------------------------------------------- Bit reader

    private class BitReader(private val input: ByteArray) {
        private var bitBuffer = 0L
        var bitCount = 0
            private set
        var position = 0

        /** Keeps at least [bits] bits available in the buffer, reading 16-bit little-endian words. */
        fun ensureBits(bits: Int) {
            while (bitCount < bits) {
                // Past the input end zero bytes are fed, so truncated data decodes as zero bits
                // instead of failing.
                val low = if (position < input.size) input[position].toLong() and 0xFF else 0L
                val high = if (position + 1 < input.size) input[position + 1].toLong() and 0xFF else 0L
                // Bits are kept left-aligned at bit 63, and each new 16-bit word is placed just
                // below the bits already held.
                bitBuffer = bitBuffer or ((high shl 8) or low shl (48 - bitCount))
                bitCount += 16
                position += 2
            }
        }

        /** Reads [bits] bits, most significant first. */
        fun readBits(bits: Int): Int {
            if (bits <= 0) return 0
            ensureBits(bits)
            val result = (bitBuffer ushr (64 - bits)).toInt()
            bitBuffer = bitBuffer shl bits
            bitCount -= bits
            return result
        }

        /** Drops the buffered bits. */
        fun clearBits() {
            bitBuffer = 0
            bitCount = 0
        }

        /** Decodes one symbol from the canonical Huffman code [table]. */
        fun decodeSymbol(table: HuffmanTable): Int {
            // Huffman codes are 16 bits maximum.
            ensureBits(16)
            var code = 0
            var first = 0 // First code of the current length.
            var index = 0 // Index of the first symbol of the current length.
            var buffer = bitBuffer

            for (length in 1..16) {
                // Canonical decoding takes one bit per length. It stops when the code falls inside
                // the count of codes of that length.
                code = code or (buffer ushr 63).toInt()
                buffer = buffer shl 1
                val count = table.counts[length]
                if (code - first < count) {
                    bitBuffer = bitBuffer shl length
                    bitCount -= length
                    return table.symbols[index + (code - first)]
                }
                index += count
                first = (first + count) shl 1
                code = code shl 1
            }
            // No code of 16 bits or fewer matched, so the data is damaged.
            throw LzxException()
        }
    }

    // ---------------------------------------------------------------- Huffman

    /**
     * Canonical Huffman code: number of codes per length and the symbols sorted by code length.
     * Lengths above 16 count as 16; zero lengths are unused symbols.
     */
    private class HuffmanTable(codeLengths: ByteArray) {
        val counts = IntArray(17)
        val symbols: IntArray

        init {
            for (length in codeLengths) {
                if (length > 0) counts[minOf(length.toInt(), 16)]++
            }
            val pos = IntArray(18) // Start of each code length in [symbols].
            // pos[l] is where symbols of length l start. Symbols are grouped by length, then by
            // index, which gives canonical code order.
            for (i in 1..16) pos[i + 1] = pos[i] + counts[i]

            symbols = IntArray(pos[17])
            for (i in codeLengths.indices) {
                val l = codeLengths[i].toInt()
                if (l > 0) {
                    val clamped = minOf(l, 16)
                    symbols[pos[clamped]] = i
                    pos[clamped]++
                }
            }
        }
    }

    private companion object {
        const val MAINTREE_ELEMENTS = 256
        const val MIN_MATCH = 2
        const val NUM_PRIMARY_LENGTHS = 7
        const val LENGTH_MAXSYMBOLS = 249
        const val ALIGNED_MAXSYMBOLS = 8
        const val ALIGNED_NUMBITS = 3
        const val PRETREE_MAXSYMBOLS = 20
        const val PRETREE_NUMBITS = 4

        const val CONTENT_VERBATIM = 0x1
        const val CONTENT_ALIGNED = 0x2
        const val CONTENT_UNCOMPRESSED = 0x3

        private val EXTRA_BITS = IntArray(52)
        private val POSITION_BASE = IntArray(51)

        init {
            var i = 0
            var j = 0
            while (i <= 50) {
                EXTRA_BITS[i] = j
                EXTRA_BITS[i + 1] = j
                // j stays 0 for slots 0..3, then grows by one every two slots and stops at 17.
                if (i != 0 && j < 17) j++
                i += 2
            }
            var off = 0
            for (i in 0 until 51) {
                POSITION_BASE[i] = off
                // The bases become 0, 1, 2, 3, 4, 6, 8, 12, 16, 24, ...
                off += 1 shl EXTRA_BITS[i]
            }
        }

        /** Reads a 32-bit integer by little-endian byte on [input], advancing [r]. */
        private fun readLittleEndianInt(r: BitReader, input: ByteArray): Int {
            var result = 0
            for (shift in 0..3) {
                val index = r.position + shift
                // Bytes past the input end read as 0.
                val value = if (index < input.size) input[index].toInt() and 0xFF else 0
                result = result or (value shl (8 * shift))
            }
            r.position += 4
            return result
        }
    }
}
