/*
 * Decompresses a BZZ stream made of blocks, each preceded by a 24-bit size read from equiprobable
 * bits; a size of zero ends the stream. Each block is decoded as move-to-front ranks through
 * adaptive contexts kept in one ctx array that is shared across all blocks. The ranks are then
 * undone by an inverse Burrows–Wheeler transform anchored at the end-of-block marker. The
 * ArithmeticDecoder supplies every bit, so the calls must run in exactly the order of the stream.
 */
package com.garrelia.core.djvu

import java.io.ByteArrayOutputStream

/**
 * BZZ decompressor: move-to-front decoding over an adaptive binary coder, followed by
 * an inverse Burrows–Wheeler transform.
 */
object BzzDecoder {

    class DamagedDataException : Exception("Damaged BZZ data")

    /**
     * Concatenates every decoded block from data[off, end). Because ctx is created once,
     * adaptation carries over from block to block, and a block size above MAX_BLOCK throws
     * DamagedDataException.
     */
    fun decode(data: ByteArray, off: Int, end: Int): ByteArray {
        val zp = ArithmeticDecoder(data, off, end)
        val ctx = ByteArray(MAXCTX)
        val out = ByteArrayOutputStream()
        while (true) {
            val n = decodeNumber(zp, 24)
            if (n == 0) break
            if (n > MAX_BLOCK) throw DamagedDataException()
            out.write(decodeBlock(zp, n, ctx))
        }
        return out.toByteArray()
    }

    private fun decodeNumber(zp: ArithmeticDecoder, bound: Int): Int {
        var n = 1
        val top = 1 shl bound
        // Reads bound bits, most significant first, on top of a sentinel 1 that is subtracted at
        // the end: with bound 2 and bits 1,0, n goes 1→3→6 and the result is 6-4=2.
        while (n < top) n = (n shl 1) or (if (zp.decodeHalf()) 1 else 0)
        return n - top
    }

    private fun decodeNumberInContext(
        zp: ArithmeticDecoder, ctx: ByteArray, base: Int, bound: Int
    ): Int {
        var n = 1
        val top = 1 shl bound
        // The partial value n (1 to top-1) picks the context, so each bit prefix adapts on its
        // own; bound 3 at base 13 uses slots 13–19, which is why the escape bits 6, 8, 12, 20 and
        // so on sit between these trees.
        while (n < top) n = (n shl 1) or (if (zp.decodeBit(ctx, base + n - 1)) 1 else 0)
        return n - top
    }

    private fun decodeBlock(zp: ArithmeticDecoder, size: Int, ctx: ByteArray): ByteArray {
        var shift = 0
        // Two header bits choose the weight growth per symbol: shift 0 doubles fadd, 1 multiplies
        // it by 1.5 and 2 by 1.25.
        if (zp.decodeHalf()) {
            shift = if (zp.decodeHalf()) 2 else 1
        }
        val mtf = IntArray(256) { it }
        val freq = LongArray(4)
        var fadd = 4L
        val data = ByteArray(size)
        var markerPos = -1
        // Starting at 3 makes the first symbol use context base 2, the same as after any rank of 2
        // or more.
        var last = 3

        for (i in 0 until size) {
            // Contexts 0–2 and 3–5 depend on whether the previous rank was 0, 1 or larger; the
            // later tests climb through the rank ranges 2–3, 4–7 and on up to 128–255.
            val base = if (last <= 1) last else 2
            if (zp.decodeBit(ctx, base)) {
                last = 0
            } else if (zp.decodeBit(ctx, base + 3)) {
                last = 1
            } else if (zp.decodeBit(ctx, 6)) {
                last = 2 + decodeNumberInContext(zp, ctx, 7, 1)
            } else if (zp.decodeBit(ctx, 8)) {
                last = 4 + decodeNumberInContext(zp, ctx, 9, 2)
            } else if (zp.decodeBit(ctx, 12)) {
                last = 8 + decodeNumberInContext(zp, ctx, 13, 3)
            } else if (zp.decodeBit(ctx, 20)) {
                last = 16 + decodeNumberInContext(zp, ctx, 21, 4)
            } else if (zp.decodeBit(ctx, 36)) {
                last = 32 + decodeNumberInContext(zp, ctx, 37, 5)
            } else if (zp.decodeBit(ctx, 68)) {
                last = 64 + decodeNumberInContext(zp, ctx, 69, 6)
            } else if (zp.decodeBit(ctx, 132)) {
                last = 128 + decodeNumberInContext(zp, ctx, 133, 7)
            } else {
                // End-of-block marker
                last = 256
                // The marker gets a placeholder byte; only its index matters for the inverse
                // transform.
                data[i] = 0
                markerPos = i
                continue
            }

            val ch = mtf[last]
            data[i] = ch.toByte()
            fadd += fadd shr shift
            // Dividing fadd and the four weights by 2^24 keeps their relative order while stopping
            // further growth from overflowing.
            if (fadd > 0x10000000L) {
                fadd = fadd shr 24
                for (k in 0 until 4) freq[k] = freq[k] shr 24
            }
            val weight = if (last < 4) fadd + freq[last] else fadd
            // Move the decoded symbol towards the front, ordered by weight among the first four
            var j = last
            while (j > 3) {
                mtf[j] = mtf[j - 1]
                j--
            }
            // Slots 0–3 stay sorted by descending weight; the symbol passes an entry only when its
            // weight is at least that entry's weight, and ranks above 3 first slide down to slot
            // 3.
            while (j > 0 && weight >= freq[j - 1]) {
                mtf[j] = mtf[j - 1]
                freq[j] = freq[j - 1]
                j--
            }
            mtf[j] = ch
            freq[j] = weight
        }

        // A block with no marker, or whose last marker is at index 0, is rejected.
        if (markerPos <= 0 || markerPos >= size) throw DamagedDataException()

        // Inverse BWT
        val count = IntArray(256)
        val rank = IntArray(size)
        // rank[i] counts earlier occurrences of the same byte, and the marker is left out of the
        // counts.
        for (i in 0 until size) {
            val c = data[i].toInt() and 0xff
            if (i == markerPos) {
                rank[i] = 0
            } else {
                rank[i] = count[c]
                count[c]++
            }
        }
        // Prefix-sum into start positions
        var pos = 1
        // Starting at 1 reserves row 0 for the marker: for the bytes b, a plus a marker, a starts
        // at 1 and b at 2, and pos ends at 3, which equals size.
        for (c in 0 until 256) {
            val n = count[c]
            count[c] = pos
            pos += n
        }
        if (pos != size) throw DamagedDataException()

        val inverted = ByteArray(size - 1)
        var ptr = 0
        var i = size - 1
        // Walks the LF mapping from row 0 and fills the output back to front, producing size-1
        // bytes without the marker; a valid walk must end on markerPos.
        while (i > 0) {
            i--
            val b = data[ptr]
            inverted[i] = b
            ptr = count[b.toInt() and 0xff] + rank[ptr]
            if (ptr >= size) throw DamagedDataException()
        }
        if (ptr != markerPos) throw DamagedDataException()
        return inverted
    }

    /**
     * The deepest bit tree reaches slot 259 (133 plus 126).
     */
    private const val MAXCTX = 262
    private const val MAX_BLOCK = 4096 * 1024
}
