package com.garrelia.core.epub

import java.io.ByteArrayOutputStream
import kotlin.text.Charsets

/**
 * Decompresses HUFF/CDIC-compressed text. The decompressor is built from one HUFF record (the code
 * tables) and the CDIC records (the dictionaries); [decompress] then decodes one chunk of compressed
 * bytes at a time. Decompress-only.
 *
 *  - Codes are read from a 64-bit big-endian window; the top 32 bits below the current shift are
 *    looked at, and the window is reloaded 4 bytes further on once 32 bits have been consumed.
 *  - A code whose top byte is flagged "direct" has its length and upper bound straight from the base
 *    table; otherwise its length is extended until the code reaches that length's lower bound.
 *  - Dictionary entries may themselves be compressed and reference other entries; they are expanded
 *    lazily, with a nesting limit.
 *  - The tables, the dictionary entries and the code indices are bounds-checked; malformed input
 *    turns into an error here rather than an out-of-range read.
 */
class HuffCdicDecompressor(huff: ByteArray, dictionaries: List<ByteArray>) {

    // Corrupt input throws MobiException.CorruptException.

    // Base table: per byte value, the code length, whether it's direct, and the code's upper bound.
    private val bitLengths = IntArray(256)
    private val directFlags = BooleanArray(256)
    private val codes = LongArray(256)
    // Index 0 unused; bounds for codes of length 1..32.
    private val minBounds = LongArray(33)
    private val maxBounds = LongArray(33)

    // Dictionary entries from the CDIC dictionaries, concatenated in order, decoded lazily on first
    // use — an entry that is not flagged as literal is itself compressed.
    private val dictionaryEntries = mutableListOf<ByteArray>()
    private val entryDecoded = mutableListOf<Boolean>()

    init {
        if (huff.size < 24 || String(huff, 0, 4, Charsets.ISO_8859_1) != "HUFF") {
            throw MobiException.CorruptException("the compression tables are damaged")
        }
        // Header: [8..12) = offset1 (the 256-entry base table), [12..16) = offset2 (the bounds).
        val offset1 = readUInt32(huff, 8).toInt()
        val offset2 = readUInt32(huff, 12).toInt()
        if (offset1 < 0 || offset2 < 0 ||
            offset1.toLong() + 256 * 4 > huff.size || offset2.toLong() + 2 * 32 * 4 > huff.size) {
            throw MobiException.CorruptException("the compression tables are damaged")
        }

        for (i in 0 until 256) {
            val v = readUInt32(huff, offset1 + i * 4)
            val codelen = (v and 0x1F).toInt()      // lower 5 bits
            val isDirect = (v and 0x80) != 0L       // bit 7
            var code = v shr 8                      // upper 24 bits
            if (codelen == 0) throw MobiException.CorruptException("the compression tables are damaged")
            if (codelen <= 8) {
                if (!isDirect) throw MobiException.CorruptException("the compression tables are damaged")
            }
            code = (((code + 1) shl (32 - codelen)) - 1) and 0xFFFFFFFFL   // upper bound, left-aligned to 32 bits
            bitLengths[i] = codelen
            directFlags[i] = isDirect
            codes[i] = code
        }

        // 32 bound pairs: mincode and maxcode, left-aligned to 32 bits.
        for (i in 1..32) {
            val mincode = readUInt32(huff, offset2 + (i - 1) * 8)
            val maxcode = readUInt32(huff, offset2 + (i - 1) * 8 + 4)
            minBounds[i] = (mincode shl (32 - i)) and 0xFFFFFFFFL
            maxBounds[i] = (((maxcode + 1) shl (32 - i)) - 1) and 0xFFFFFFFFL
        }

        // CDIC dictionaries: each holds up to (1 << bits) entries, capped by the total phrase count.
        for (cdic in dictionaries) {
            if (cdic.size < 16 || String(cdic, 0, 4, Charsets.ISO_8859_1) != "CDIC") {
                throw MobiException.CorruptException("the compression tables are damaged")
            }
            val phrases = readUInt32(cdic, 8).toInt()
            val bits = readUInt32(cdic, 12).toInt()
            val n = minOf(1 shl bits, phrases - dictionaryEntries.size)
            if (n < 0 || 16L + n * 2L > cdic.size) throw MobiException.CorruptException("the compression tables are damaged")
            for (i in 0 until n) {
                val off1 = ((cdic[16 + i * 2].toInt() and 0xFF) shl 8) or (cdic[17 + i * 2].toInt() and 0xFF)
                if (18 + off1 > cdic.size) throw MobiException.CorruptException("the compression tables are damaged")
                val blen = ((cdic[16 + off1].toInt() and 0xFF) shl 8) or (cdic[17 + off1].toInt() and 0xFF)
                val end = minOf(18 + off1 + (blen and 0x7FFF), cdic.size)
                dictionaryEntries.add(cdic.copyOfRange(18 + off1, end))
                entryDecoded.add((blen and 0x8000) != 0)
            }
        }
    }

    /** Decompresses one chunk of compressed bytes. Throws on malformed input. */
    fun decompress(data: ByteArray): ByteArray = decodeText(data, 0)

    // Decodes a code sequence into text. Runs on the compressed input and again on an entry's contents —
    // entries may reference other entries, hence the depth bound.
    private fun decodeText(data: ByteArray, depth: Int): ByteArray {
        if (depth >= 32) throw MobiException.CorruptException("the compressed text is damaged")
        val out = ByteArrayOutputStream(data.size * 3)
        var bitsLeft = data.size * 8
        val buf = data.copyOf(data.size + 8)
        var pos = 0
        var x = readUInt64(buf, pos)
        var n = 32
        while (true) {
            if (n <= 0) {          // reload the window once 32 bits have been consumed
                pos += 4
                if (pos + 8 > buf.size) break      // the next window would run past the padding
                x = readUInt64(buf, pos)
                n += 32
            }
            val code = (x ushr n) and 0xFFFFFFFFL

            // Look the code up by its top byte.
            val prefix = (code ushr 24).toInt()
            var codelen = bitLengths[prefix]
            var entryCode = codes[prefix]
            if (!directFlags[prefix]) {        // explicit: the code is in mincode..maxcode, so find its length
                while (codelen < 32 && code < minBounds[codelen]) codelen++
                entryCode = maxBounds[codelen]
            }
            n -= codelen
            bitsLeft -= codelen
            if (bitsLeft < 0) break

            // The index is how far the code sits below its length's upper bound.
            val index = (((entryCode - code) and 0xFFFFFFFFL) ushr (32 - codelen)).toInt()
            if (index < 0 || index >= dictionaryEntries.size) throw MobiException.CorruptException("the compressed text is damaged")

            // A compressed entry is expanded once and cached; it is emptied first so a self-reference yields nothing.
            if (!entryDecoded[index]) {
                val raw = dictionaryEntries[index]
                dictionaryEntries[index] = ByteArray(0)
                entryDecoded[index] = true
                dictionaryEntries[index] = decodeText(raw, depth + 1)
            }
            out.write(dictionaryEntries[index])
        }
        return out.toByteArray()
    }

    private fun readUInt32(data: ByteArray, offset: Int): Long = MobiReader.readUInt32(data, offset)

    private fun readUInt64(data: ByteArray, offset: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = (v shl 8) or (data[offset + i].toLong() and 0xFF)
        return v
    }
}
