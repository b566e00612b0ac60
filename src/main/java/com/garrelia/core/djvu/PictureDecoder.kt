/*
 * Decodes a progressively refined wavelet picture and turns it into RGB bytes. decodeChunk reads a
 * serial number and a slice count from each chunk. A serial-0 chunk parses the header and
 * allocates one coefficient plane per channel, and every chunk then passes its slices to the
 * planes through a single ArithmeticDecoder. Each ChannelPlane stores coefficients in 32×32 blocks
 * and steps through ten bands, halving its quantization steps, so later slices refine earlier
 * values. render may run between chunks: it inverse-transforms copies of the coefficients and
 * writes the rows bottom-up.
 */
package com.garrelia.core.djvu

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Decodes progressively coded wavelet pictures delivered as a first chunk with a header
 * followed by continuation chunks. Color pictures carry YCbCr planes with optional chroma
 * delay and chroma subsampling; pictures without chroma are rendered as grayscale.
 */
internal class PictureDecoder {
    private companion object {
        const val STRIP_SIZE = 32
        const val COEFF_PER_STRIP = 1024
        const val NUM_BANDS = 10

        /**
         * For each level, the groups of 16 coefficients read run from blockSizesLow[level] to
         * blockSizesHigh[level]. For example, level 5 reads groups 8..11 (coefficients 128..191),
         * level 0 reads only group 0 and level 9 reads groups 48..63.
         */
        val blockSizesLow = intArrayOf(0, 1, 2, 3, 4, 8, 12, 16, 32, 48)
        val blockSizesHigh = intArrayOf(0, 1, 2, 3, 7, 11, 15, 31, 47, 63)

        /**
         * Gathers the odd bits 1,3,5,7,9 of the index into a 5-bit value, the lowest odd bit
         * becoming the highest output bit, so i=2 gives 16; reconstructPlane uses it as the row
         * inside a block.
         */
        val mortonX = IntArray(COEFF_PER_STRIP) { i ->
            var v = 0
            for (j in 0..4) v = v or (((i shr (j * 2 + 1)) and 1) shl (4 - j))
            v
        }
        /**
         * Same as mortonX but from the even bits, so i=1 gives 16; reconstructPlane uses it as the
         * column inside a block.
         */
        val mortonY = IntArray(COEFF_PER_STRIP) { i ->
            var v = 0
            for (j in 0..4) v = v or (((i shr (j * 2)) and 1) shl (4 - j))
            v
        }
    }

    private var width = 0
    private var height = 0
    private var chroma = false
    /**
     * Number of slices that decode luma only before chroma planes start receiving data.
     */
    private var chromaDelay = 0
    /**
     * When set, chroma is read only at even coordinates and never reconstructed finer than scale
     * 2.
     */
    private var subsampled = false

    private var luma: ChannelPlane? = null
    private var chromaCb: ChannelPlane? = null
    private var chromaCr: ChannelPlane? = null

    private var blockCount = 0 // slices decoded since the last header

    fun getWidth() = width
    fun getHeight() = height
    /** True while no complete image header has been decoded. */
    fun isEmpty() = luma == null

    class DecodeException(message: String) : Exception(message)

    /**
     * Byte 0 is the serial and byte 1 the slice count. A serial of 0 replaces all planes, so
     * sending the first chunk again restarts decoding; any other serial requires an earlier
     * header.
     */
    fun decodeChunk(bs: ByteArray, start: Int, end: Int) {
        if (end - start < 2) throw DecodeException("chunk too short")
        val serial = readUnsigned(bs, start)
        val slices = readUnsigned(bs, start + 1)
        var pos = start + 2

        if (serial == 0) {
            if (end - start < 9) throw DecodeException("header too short")
            val majorVersion = readUnsigned(bs, start + 2)
            val minorVersion = readUnsigned(bs, start + 3)
            // Width and height are 16-bit big-endian values, so each is at most 65535.
            width = (readUnsigned(bs, start + 4) shl 8) or readUnsigned(bs, start + 5)
            height = (readUnsigned(bs, start + 6) shl 8) or readUnsigned(bs, start + 7)
            val delayByte = readUnsigned(bs, start + 8)
            if (width <= 0 || height <= 0) throw DecodeException("empty picture")
            // The product is taken in Long so that it cannot overflow before the 67108864-pixel
            // limit is checked.
            if (width.toLong() * height > 67108864L) throw DecodeException("picture too large")

            // A clear high bit in the major version byte means the picture carries Cb and Cr
            // planes.
            chroma = (majorVersion and 0x80) == 0
            chromaDelay = if (minorVersion >= 2) delayByte and 0x7f else 0
            // Subsampling is chosen when bit 0x80 of the delay byte is clear; the low seven bits
            // hold the delay.
            subsampled = chroma && minorVersion >= 2 && (delayByte and 0x80) == 0
            blockCount = 0
            luma = ChannelPlane(width, height)
            if (chroma) {
                chromaCb = ChannelPlane(width, height)
                chromaCr = ChannelPlane(width, height)
            }
            pos = start + 9
        } else {
            if (luma == null) throw DecodeException("no first chunk")
        }

        /**
         * The decoder covers the rest of the chunk, and the per-slice order luma, Cb, Cr is what
         * keeps the bit stream aligned.
         */
        val decoder = ArithmeticDecoder(bs, pos, end)
        for (i in 0 until slices) {
            blockCount++
            luma!!.decodeLevel(decoder)
            // With chromaDelay 2, slices 1 and 2 decode luma only and chroma starts at slice 3, so
            // chroma levels lag behind luma.
            if (chroma && blockCount > chromaDelay) {
                chromaCb!!.decodeLevel(decoder)
                chromaCr!!.decodeLevel(decoder)
            }
        }
    }

    /**
     * Returns null before a header or for any subsample other than 1, 2, 4, 8 or 16. Output size
     * rounds up, so width 100 at subsample 8 gives 13 columns.
     */
    fun render(subsample: Int): Pixmap? {
        val lumaPlane = luma ?: return null
        if (subsample != 1 && subsample != 2 && subsample != 4 && subsample != 8 && subsample != 16) return null

        val w = (width + subsample - 1) / subsample
        val h = (height + subsample - 1) / subsample
        val y = lumaPlane.reconstructPlane(subsample)
        val out = ByteArray(w * h * 3)
        val ypw = lumaPlane.getPaddedWidth()
        val cb = chromaCb
        val cr = chromaCr

        if (chroma && cb != null && cr != null) {
            val chromaSubsample = if (subsampled) max(subsample, 2) else subsample
            val cbPlane = cb.reconstructPlane(chromaSubsample)
            val crPlane = cr.reconstructPlane(chromaSubsample)
            for (py in 0 until h) {
                // Output rows are stored bottom-up: source row 0 goes to the last output row.
                val dst = ((h - 1 - py) * w) * 3
                val yOff = py * subsample
                // and -2 clears the lowest bit, rounding a coordinate down to the even position
                // where subsampled chroma was reconstructed.
                val cOff = if (subsampled) (yOff and -2) else yOff
                for (px in 0 until w) {
                    val xOff = px * subsample
                    val cX = if (subsampled) (xOff and -2) else xOff
                    val lv = quantize(y[yOff * ypw + xOff]) + 128
                    val cbV = quantize(cbPlane[cOff * ypw + cX])
                    val crV = quantize(crPlane[cOff * ypw + cX])
                    // tmpR is 1.5×Cr. For example, lv 128, Cb 0 and Cr 10 give tmpR 15, so R=143,
                    // G=128−7=121 and B=128.
                    val tmpR = crV + (crV shr 1)
                    val tmpB = (lv - (cbV shr 2))
                    out[dst + px * 3] = clampByte(lv + tmpR)
                    out[dst + px * 3 + 1] = clampByte(tmpB - (tmpR shr 1))
                    out[dst + px * 3 + 2] = clampByte(tmpB + (cbV shl 1))
                }
            }
        } else {
            for (py in 0 until h) {
                val dst = ((h - 1 - py) * w) * 3
                for (px in 0 until w) {
                    // Grey inverts the quantized value: −128 becomes 255 (stored as byte 0xff) and
                    // 127 becomes 0, so no clamp is needed.
                    val lv = 127 - quantize(y[py * subsample * ypw + px * subsample])
                    val grey = lv.toByte()
                    out[dst + px * 3] = grey
                    out[dst + px * 3 + 1] = grey
                    out[dst + px * 3 + 2] = grey
                }
            }
        }
        return Pixmap(w, h, out)
    }

    private fun readUnsigned(bs: ByteArray, index: Int) = bs[index].toInt() and 0xff

    /**
     * Divides by 64 with rounding and limits the result to −128..127; for example, 100 gives
     * (100+32)>>6 = 2.
     */
    private fun quantize(value: Short) = min(127, max(-128, (value + 32) shr 6))

    /**
     * Values 128..255 become negative Bytes whose bit pattern still holds the unsigned value.
     */
    private fun clampByte(value: Int) = min(255, max(0, value)).toByte()

    /**
     * Holds one channel's coefficients as row-major 32×32 blocks, each block occupying 1024
     * entries in coefficient-index order; width 100 gives blocksPerRow 4.
     */
    private class ChannelPlane(private val width: Int, private val height: Int) {
        private val blocksPerRow = (width + STRIP_SIZE - 1) / STRIP_SIZE
        private val blockCount = blocksPerRow * ((height + STRIP_SIZE - 1) / STRIP_SIZE)
        private val coefficients = ShortArray(blockCount * COEFF_PER_STRIP)
        // Per-coefficient steps for the 16 coefficients of group 0; all are halved after every
        // level-0 pass.
        private val initialSteps = intArrayOf(
            0x4000, 0x8000, 0x8000, 0x10000, 0x10000, 0x10000, 0x10000, 0x10000,
            0x10000, 0x10000, 0x10000, 0x10000, 0x20000, 0x20000, 0x20000, 0x20000
        )
        // One step per band 1..9, halved after each pass of that band. Entry 0 stays 0, and level
        // 0 uses initialSteps instead.
        private val levelSteps = intArrayOf(
            0x0, 0x20000, 0x20000, 0x40000, 0x40000, 0x40000, 0x80000, 0x40000, 0x40000, 0x80000
        )
        private var level = 0

        private val ctxFlag = ByteArray(1)
        private val ctxSplit = ByteArray(8 * 10)
        private val ctxMagnitude = ByteArray(16)
        private val ctxRefine = ByteArray(1)
        // State per coefficient of the current level, indexed by group×16 + coefficient: 8 means
        // still zero and may become significant, 2 means already nonzero and is refined, 1 means
        // inactive at level 0.
        private val coeffState = IntArray(16 * 16)
        // groupFlags holds the OR of the states in each group, plus 4 once the group is chosen for
        // scanning; flags is the OR over the whole block.
        private val groupFlags = IntArray(16)
        private var flags = 0

        fun getPaddedWidth() = blocksPerRow * STRIP_SIZE

        // Above level 0 the state is rebuilt from the current coefficients. At level 0, state 1
        // set by shouldSkip is kept, so coefficients whose step is out of range stay untouched.
        fun computeFlags(blockOffset: Int) {
            flags = 0
            val first = blockSizesLow[level]
            val last = blockSizesHigh[level]

            if (level != 0) {
                for (group in first..last) {
                    val idx = group - first
                    var groupMask = 0
                    for (i in 0 until 16) {
                        val v = if (coefficients[blockOffset + (group shl 4) + i].toInt() == 0) 8 else 2
                        coeffState[(idx shl 4) or i] = v
                        groupMask = groupMask or v
                    }
                    groupFlags[idx] = groupMask
                    flags = flags or groupMask
                }
            } else {
                var groupMask = 0
                for (i in 0 until 16) {
                    if (coeffState[i] != 1) {
                        coeffState[i] = if (coefficients[blockOffset + i].toInt() == 0) 8 else 2
                    }
                    groupMask = groupMask or coeffState[i]
                }
                groupFlags[0] = groupMask
                flags = flags or groupMask
            }
        }

        // Steps are halved even when the band is skipped, which brings large steps into range over
        // later cycles. Band 1 starts at 0x20000 and is skipped at 0x20000, 0x10000 and 0x8000, so
        // it is first decoded at 0x4000 on its fourth visit.
        fun decodeLevel(decoder: ArithmeticDecoder) {
            if (!shouldSkip()) {
                for (block in 0 until blockCount) {
                    val blockOffset = block * COEFF_PER_STRIP
                    computeFlags(blockOffset)
                    if (readSignificance(decoder)) {
                        readRefinementFlags(decoder, blockOffset)
                        readMagnitudes(decoder, blockOffset)
                    }
                    readSignRefinement(decoder, blockOffset)
                }
            }
            levelSteps[level] = levelSteps[level] shr 1
            if (level == 0) {
                for (i in initialSteps.indices) initialSteps[i] = initialSteps[i] shr 1
            }
            level = (level + 1) % NUM_BANDS
        }

        // At level 0, only coefficients whose step lies strictly between 0 and 0x8000 become
        // active, and the band is skipped if none do. Steps that have shifted down to 0 stop being
        // decoded.
        fun shouldSkip(): Boolean {
            if (level == 0) {
                var skip = true
                for (i in 0 until 16) {
                    val value = initialSteps[i]
                    coeffState[i] = 1
                    if (value > 0 && value < 0x8000) {
                        coeffState[i] = 8
                        skip = false
                    }
                }
                return skip
            }
            val value = levelSteps[level]
            return value <= 0 || value >= 0x8000
        }

        // Levels 0..6 cover fewer than 16 groups and are always scanned. Levels 7..9 are scanned
        // if the block already has a nonzero coefficient, or if it has zero coefficients and a
        // decoded bit says yes.
        fun readSignificance(decoder: ArithmeticDecoder): Boolean {
            val first = blockSizesLow[level]
            val last = blockSizesHigh[level]
            val processedGroups = last - first + 1
            var emitted = false
            if (processedGroups < 16 || (flags and 2) != 0 ||
                ((flags and 8) != 0 && decoder.decodeBit(ctxFlag, 0))
            ) {
                emitted = true
            }
            if (emitted) flags = flags or 4
            return (flags and 4) != 0
        }

        // For each group that still has zero coefficients, decodes whether to scan it. The context
        // is the count of nonzero values at indices group×4..group×4+3, capped at 3, plus 4 when
        // the block has any nonzero value, offset by level×8 into the 80 contexts.
        fun readRefinementFlags(decoder: ArithmeticDecoder, blockOffset: Int) {
            val first = blockSizesLow[level]
            val last = blockSizesHigh[level]
            for (group in first..last) {
                val idx = group - first
                if ((groupFlags[idx] and 8) == 0) continue

                var ctx = 0
                if (level != 0) {
                    var bucketCount = 0
                    for (i in (group shl 2) until (group shl 2) + 4) {
                        if (coefficients[blockOffset + i].toInt() != 0) bucketCount++
                    }
                    if (bucketCount == 4) bucketCount = 3
                    ctx = bucketCount
                }
                if ((flags and 2) != 0) ctx = ctx or 4

                if (decoder.decodeBit(ctxSplit, ctx + level * 8)) {
                    groupFlags[idx] = groupFlags[idx] or 4
                }
            }
        }

        // For each chosen group, each zero coefficient gets a significance bit. Its context is
        // offset by 8 when the group already holds nonzero values, plus a counter capped at 7 that
        // starts at the number of candidates, resets to 0 after a hit and drops by one after a
        // miss.
        fun readMagnitudes(decoder: ArithmeticDecoder, blockOffset: Int) {
            val first = blockSizesLow[level]
            val last = blockSizesHigh[level]
            var stepValue = levelSteps[level]
            for (group in first..last) {
                val idx = group - first
                if ((groupFlags[idx] and 4) == 0) continue

                val ctxOffset = if ((groupFlags[idx] and 2) != 0) 8 else 0
                var activeBefore = 0
                for (i in 0 until 16) {
                    if ((coeffState[(idx shl 4) or i] and 8) != 0) activeBefore++
                }

                for (i in 0 until 16) {
                    if ((coeffState[(idx shl 4) or i] and 8) == 0) continue
                    val bit = decoder.decodeBit(ctxMagnitude, ctxOffset + min(activeBefore, 7))
                    if (bit) {
                        val negative = decoder.decodeThird()
                        activeBefore = 0
                        if (level == 0) stepValue = initialSteps[i]
                        // A new value is 1.375×step; for example, step 0x4000 gives
                        // 16384+8192−2048 = 22528.
                        val reconstructed = stepValue + (stepValue shr 1) - (stepValue shr 3)
                        coefficients[blockOffset + (group shl 4) + i] = (if (negative) -reconstructed else reconstructed).toShort()
                    } else {
                        activeBefore = max(0, activeBefore - 1)
                    }
                }
            }
        }

        // Refines only coefficients that were nonzero before this pass, because values created by
        // readMagnitudes still have state 8.
        fun readSignRefinement(decoder: ArithmeticDecoder, blockOffset: Int) {
            val first = blockSizesLow[level]
            val last = blockSizesHigh[level]
            var stepValue = levelSteps[level]
            for (group in first..last) {
                val idx = group - first
                for (i in 0 until 16) {
                    if ((coeffState[(idx shl 4) or i] and 2) == 0) continue
                    if (level == 0) stepValue = initialSteps[i]

                    val pos = blockOffset + (group shl 4) + i
                    val old = coefficients[pos].toInt()
                    var magnitude = abs(old)
                    val bit: Boolean
                    // Small magnitudes use an adaptive bit and first gain a quarter step. For
                    // example, with step 0x2000 and old value 22528, the value becomes 24576, then
                    // 28672 for a true bit or 20480 for a false one.
                    if (magnitude <= 3 * stepValue) {
                        bit = decoder.decodeBit(ctxRefine, 0)
                        magnitude += stepValue shr 2
                    } else {
                        bit = decoder.decodeThird()
                    }
                    // For an even step, −step + step/2 equals −step/2, so the value moves half a
                    // step either way and keeps its old sign.
                    magnitude += if (bit) (stepValue shr 1) else -(stepValue) + (stepValue shr 1)
                    coefficients[pos] = (if (old < 0) -magnitude else magnitude).toShort()
                }
            }
        }

        // Scatters the coefficients into a padded spatial array, then inverse-lifts scales 16, 8,
        // … down to subsample. Coarser scales stay unsynthesized, so only every subsample-th
        // sample is meaningful, and those are the samples render reads.
        fun reconstructPlane(subsample: Int): ShortArray {
            val paddedHeight = ((height + STRIP_SIZE - 1) / STRIP_SIZE) * STRIP_SIZE
            val paddedWidth = getPaddedWidth()
            val ycoeff = ShortArray(paddedWidth * paddedHeight)

            for (block in 0 until blockCount) {
                val blockY = (block / blocksPerRow) * STRIP_SIZE
                val blockX = (block % blocksPerRow) * STRIP_SIZE
                val coeffOffset = block * COEFF_PER_STRIP
                for (i in 0 until COEFF_PER_STRIP) {
                    val v = coefficients[coeffOffset + i]
                    if (v.toInt() != 0) {
                        // Index i=1 lands at row 0, column 16; i=2 at row 16, column 0; i=3 at row
                        // 16, column 16.
                        val dst = (blockY + mortonX[i]) * paddedWidth + blockX + mortonY[i]
                        ycoeff[dst] = v
                    }
                }
            }

            val liftData = IntArray(max(width, height))
            var scale = STRIP_SIZE / 2
            while (scale >= subsample) {
                // At each scale, columns are lifted before rows. Height 100 at scale 16 gives 7
                // samples per column.
                val vCount = (height - 1) / scale + 1
                for (px in 0 until width step scale) {
                    for (py in 0 until vCount) liftData[py] = ycoeff[py * scale * paddedWidth + px].toInt()
                    Lifting.inverseLift(liftData, vCount, false)
                    for (py in 0 until vCount) ycoeff[py * scale * paddedWidth + px] = liftData[py].toShort()
                }

                val hCount = (width - 1) / scale + 1
                var py = 0
                while (py < height) {
                    val rowOff = py * paddedWidth
                    for (px in 0 until hCount) liftData[px] = ycoeff[rowOff + px * scale].toInt()
                    Lifting.inverseLift(liftData, hCount, true)
                    for (px in 0 until hCount) ycoeff[rowOff + px * scale] = liftData[px].toShort()
                    py += scale
                }
                scale = scale shr 1
            }
            return ycoeff
        }

        companion object Lifting {
            /** Undoes one lifting step of the wavelet transform over the first [count] samples of [out]. */
            fun inverseLift(out: IntArray, count: Int, isHorizontal: Boolean) {
                // The first pass updates even samples and the second pass updates odd ones.
                // Neighbours outside 0..last count as 0, except in a horizontal pass near the
                // start, where the last in-range right neighbour is repeated.
                val last = count - 1

                fun sample(index: Int) = if (index in 0..last) out[index] else 0

                run {
                    // At index i, tm9, tm6, tm3 and tm1 hold samples i−3, i−1, i+1 and i+3, and
                    // slide by two each step.
                    var tm9 = 0
                    var tm6 = 0
                    var tm3 = sample(1)
                    var tm1 = sample(3)
                    var i = 0
                    while (i <= last) {
                        if (i > 0) {
                            tm9 = tm6
                            tm6 = tm3
                            tm3 = tm1
                            tm1 = when {
                                i + 3 <= last -> out[i + 3]
                                isHorizontal && i <= 4 -> tm1
                                else -> 0
                            }
                        }
                        val tp = tm6 + tm3
                        // Weights are −1, 9, 9, −1 with a rounded divide by 32; for example, four
                        // neighbours of 32 give (576−64+16)>>5 = 16, which is subtracted.
                        out[i] = truncateToShort(out[i] - (((tp shl 3) + tp - (tm9 + tm1) + 16) shr 5))
                        i += 2
                    }
                }

                var i = 1
                while (i <= last) {
                    // Interior odd samples add (9p−q+8)>>4. Samples near the edges add the rounded
                    // mean of their two neighbours, and the final sample adds its left neighbour.
                    out[i] = if (i >= 3 && i + 3 <= last) {
                        val p = out[i - 1] + out[i + 1]
                        val q = out[i - 3] + out[i + 3]
                        truncateToShort(out[i] + (((p shl 3) + p - q + 8) shr 4))
                    } else if (i + 1 <= last) {
                        truncateToShort(out[i] + ((out[i - 1] + out[i + 1] + 1) shr 1))
                    } else {
                        truncateToShort(out[i] + out[i - 1])
                    }
                    i += 2
                }
            }

            /**
             * Wraps to 16 bits, matching what the ShortArray stores.
             */
            private fun truncateToShort(value: Int) = value.toShort().toInt()
        }
    }
}
