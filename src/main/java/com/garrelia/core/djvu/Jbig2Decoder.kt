package com.garrelia.core.djvu

/**
 * Decoder for bilevel shape streams: shape dictionaries, and pages made
 * of shapes placed at decoded positions.
 */
object Jbig2Decoder {
    /**
     * Decodes a dictionary stream, returning its shapes.
     * @throws DecodeException on malformed data.
     */
    fun decodeDictionary(bytes: ByteArray, start: Int, end: Int, inherited: List<Bitmap>?): List<Bitmap> =
        SegmentDecoder(bytes, start, end).decodeSegments(inherited, isDictionary = true).first

    /**
     * Decodes a page stream into its size and the shapes placed on it.
     * @throws DecodeException on malformed data.
     */
    fun decodePage(bytes: ByteArray, start: Int, end: Int, inherited: List<Bitmap>?): Page =
        SegmentDecoder(bytes, start, end).decodeSegments(inherited, isDictionary = false).second!!

    /** A decoded page: the total size and the shapes to place on it. */
    class Page(val width: Int, val height: Int, val blits: List<Blit>)
    class Blit(val bitmap: Bitmap, val x: Int, val y: Int)

    class DecodeException(message: String) : Exception(message)

    /**
     * Stateful decoder for the record sequence of one stream, keeping the
     * adaptive contexts, the strip placement state and the growing list
     * of shapes.
     */
    private class SegmentDecoder(bytes: ByteArray, start: Int, end: Int) {
        /**
         * One decoder serves every record of the stream, so all reads continue from where the
         * previous record stopped.
         */
        private val arithDecoder = ArithmeticDecoder(bytes, start, end)

        /** Context tree for integer decoding: one adaptive context per node, grown on demand. */
        class NodeTable {
            var flags = ByteArray(32)
            private var nodesFalse = IntArray(32)
            private var nodesTrue = IntArray(32)
            private var count = 2

            // Returns the child of node [index] on the [prev] branch, creating it on first use. A
            // stored 0 means "no child", so node 1 is the root that decodeNumber starts from and
            // new nodes start at 2.
            fun allocate(index: Int, prev: Boolean): Int {
                val allocated = if (prev) nodesTrue[index] else nodesFalse[index]
                if (allocated != 0) return allocated
                val newIndex = count
                // Arrays double once full, so every index below count fits. copyOf keeps the
                // existing states and zero-fills the new ones, so a new node's context starts in
                // state 0.
                if (newIndex == flags.size) {
                    flags = flags.copyOf(newIndex * 2)
                    nodesFalse = nodesFalse.copyOf(newIndex * 2)
                    nodesTrue = nodesTrue.copyOf(newIndex * 2)
                }
                count++
                if (prev) nodesTrue[index] = newIndex else nodesFalse[index] = newIndex
                return newIndex
            }
        }

        // Adaptive contexts for each kind of coded number; record 9 resets them all.
        private var recordTypeCtx = NodeTable()
        private var sizeCtx = NodeTable()
        private var wCtx = NodeTable()
        private var hCtx = NodeTable()
        private var stripCtx = NodeTable()
        private var jCtx = NodeTable()
        private var tCtx = NodeTable()
        private var sCtx = NodeTable()
        private var stripCtx2 = NodeTable()
        private var idCtx = NodeTable()
        private var dxRefCtx = NodeTable()
        private var dyRefCtx = NodeTable()
        private var xCtx8 = NodeTable()
        private var yCtx8 = NodeTable()
        private var countCtx = NodeTable()
        private var valueCtx = NodeTable()
        /**
         * Single context for the new-line flag. resetContexts leaves it alone, as it does the two
         * generic context arrays.
         */
        private val oneByte = ByteArray(1)
        /**
         * A 10-bit context index: 3 pixels two rows back, 5 pixels one row back, and 2 earlier
         * pixels of the current row.
         */
        private val genericCtxA = ByteArray(1 shl 10)
        /**
         * An 11-bit context index: 3 + 1 + 1 + 3 + 3 bits, built in decodeRefinement.
         */
        private val genericCtxB = ByteArray(1 shl 11)
        private var fs = -1
        private var fT = 0
        private var curs = 0
        private val fHist = IntArray(3)
        /**
         * Starts at -1 so the first push lands in slot 0.
         */
        private var fHistPos = -1
        /**
         * 64 Mi pixels (67,108,864), shared by every shape decoded from this stream.
         */
        private var pixelBudget = 64L * 1024 * 1024

        fun resetContexts() {
            recordTypeCtx = NodeTable()
            sizeCtx = NodeTable()
            wCtx = NodeTable()
            hCtx = NodeTable()
            stripCtx = NodeTable()
            jCtx = NodeTable()
            tCtx = NodeTable()
            sCtx = NodeTable()
            stripCtx2 = NodeTable()
            idCtx = NodeTable()
            dxRefCtx = NodeTable()
            dyRefCtx = NodeTable()
            xCtx8 = NodeTable()
            yCtx8 = NodeTable()
            countCtx = NodeTable()
            valueCtx = NodeTable()
        }

        /** Decodes an integer number using an adaptive binary arithmetic context. */
        fun decodeNumber(ctx: NodeTable, range0: Int, range1: Int): Int {
            var range0 = range0
            var range1 = range1
            // Decoded in stages: the sign, then the size of the range
            // holding the value, then a binary search inside it. Bits
            // that the bounds already decide are not read.

            var state = 1
            // initial sign
            var negative = false

            var `val` = 0x00000000

            var index: Int

            // Local counter of the remaining search width. It is unrelated to the strip field of
            // the same name.
            var fT = Int.MAX_VALUE
            var stage = 1

            while (fT != 1) {
                val bit: Boolean = if (range0 >= `val`) {
                    true
                } else if (range1 >= `val`) {
                    arithDecoder.decodeBit(ctx.flags, state)
                } else {
                    false
                }

                index = state
                index = ctx.allocate(index, bit)
                state = index

                when (stage) {
                    1 -> {
                        negative = !bit
                        if (negative) {
                            // Mirror the bounds so the magnitude is decoded as non-negative
                            val temp = -range1 - 1
                            // Maps a negative v to -v-1. Example: [-5, 3] becomes [-4, 4], and a
                            // magnitude of 2 returns -3.
                            range1 = -range0 - 1
                            range0 = temp
                        }
                        stage = 2
                        `val` = 1
                    }
                    2 -> {
                        if (bit) {
                            `val` = `val` * 2 + 1
                        } else {
                            stage = 3
                            // Example: stopping at val 7 leaves 3..6, so fT is 4 and the search
                            // starts at 5.
                            fT = (`val` + 1) / 2
                            // A first size bit of 0 ends the loop here with a value of 0.
                            `val` = if (fT == 1) 0 else `val` - fT / 2
                        }
                    }
                    else -> {
                        fT /= 2
                        if (fT != 1) {
                            `val` += if (bit) fT / 2 else -(fT / 2)
                        } else {
                            if (!bit) `val`--
                        }
                    }
                }
            }

            return if (negative) -`val` - 1 else `val`
        }

        /**
         * Guards against pathological dimensions from corrupt data; all shapes
         * decoded from one stream share a single pixel budget.
         */
        private fun checkShape(width: Int, height: Int) {
            // Negative sizes can come from refinement differences. A zero-sized shape costs no
            // budget.
            if (width < 0 || height < 0) throw DecodeException("shape size")
            val pixels = width.toLong() * height
            if (pixels > pixelBudget) throw DecodeException("shape size")
            pixelBudget -= pixels
        }

        /** Decodes a bitmap directly, from the last row to the first. */
        fun decodeBitmap(width: Int, height: Int): Bitmap {
            checkShape(width, height)
            val bitmap = Bitmap(width, height)
            // A zero-width shape reads no bits.
            if (width == 0) return bitmap
            // Rows are decoded from the last to the first, so rows i+1 and i+2 are already final.
            // getPixel returns 0 beyond the edges.
            for (i in height - 1 downTo 0) {
                // Past the end of the data the decoder reads 0xff padding, so a truncated stream
                // is stopped here instead of decoding padding.
                if (arithDecoder.isOverrun()) {
                    throw DecodeException("shape cut short")
                }
                // Preload context bits from the two previously decoded rows
                var gen = bitmap.getPixel(i + 2, 0) shl 1
                gen = gen or bitmap.getPixel(i + 2, 1)
                var prv = bitmap.getPixel(i + 1, 0) shl 2
                prv = prv or (bitmap.getPixel(i + 1, 1) shl 1)
                prv = prv or bitmap.getPixel(i + 1, 2)
                var nxt = 0
                val row = i * width
                for (j in 0 until width) {
                    val state = arithDecoder.decodeBit(genericCtxA, (gen shl 7) or (prv shl 2) or nxt)
                    if (state) {
                        bitmap.data[row + j] = 1
                    }

                    gen = (gen shl 1) and 0x7
                    prv = (prv shl 1) and 0x1f
                    nxt = (nxt shl 1) and 0x3
                    gen = gen or bitmap.getPixel(i + 2, j + 2)
                    prv = prv or bitmap.getPixel(i + 1, j + 3)
                    if (state) {
                        nxt = nxt or 0x01
                    }
                }
            }
            return bitmap
        }

        /**
         * Decodes a bitmap coded against the reference shape [ref], with
         * both aligned on their centres.
         */
        fun decodeRefinement(width: Int, height: Int, ref: Bitmap): Bitmap {
            checkShape(width, height)
            val bitmap = Bitmap(width, height)
            if (width == 0) return bitmap

            // Determine offset between updated bitmap and reference image
            val k = ((ref.height - 1) shr 1) - ((height - 1) shr 1)
            val l = ((ref.width - 1) shr 1) - ((width - 1) shr 1)

            for (y in height - 1 downTo 0) {
                if (arithDecoder.isOverrun()) {
                    throw DecodeException("shape cut short")
                }
                val yr = y + k
                var state = 0
                var v2 = bitmap.getPixel(y + 1, 0) shl 1
                val row = y * width
                v2 = v2 or bitmap.getPixel(y + 1, 1)
                var v3 = ref.getPixel(yr, l - 1) shl 2
                v3 = v3 or (ref.getPixel(yr, l) shl 1)
                v3 = v3 or ref.getPixel(yr, l + 1)
                var v4 = ref.getPixel(yr - 1, l - 1) shl 2
                v4 = v4 or (ref.getPixel(yr - 1, l) shl 1)
                v4 = v4 or ref.getPixel(yr - 1, l + 1)
                for (x in 0 until width) {
                    val v5 = ref.getPixel(yr + 1, x + l)
                    // Context: 3 pixels of row y + 1, the previous pixel, the reference pixel
                    // below, and 3 pixels each from reference rows yr and yr - 1.
                    val v = arithDecoder.decodeBit(genericCtxB, (v2 shl 8) or (state shl 7) or (v5 shl 6) or (v3 shl 3) or v4)

                    if (v) bitmap.data[row + x] = 1.toByte()

                    // Slide the three-pixel windows one column to the right
                    v2 = (v2 shl 1) and 0x7
                    v3 = (v3 shl 1) and 0x7
                    v4 = (v4 shl 1) and 0x7
                    state = if (v) 1 else 0

                    // Update next cells (x + 2)
                    v2 = v2 and 0x7
                    v2 = v2 or bitmap.getPixel(y + 1, x + 2)
                    v3 = v3 or ref.getPixel(yr, x + l + 2)
                    v4 = v4 or ref.getPixel(yr - 1, x + l + 2)
                }
            }
            return bitmap
        }

        /** Pushes a value into the three-entry ring used by [getFHist]. */
        private fun addStripHeight(height: Int) {
            fHistPos = (fHistPos + 1) % 3
            fHist[fHistPos] = height
        }

        /** Median of the three values in [fHist]. */
        private fun getFHist(): Int {
            // Example: with 10, 30 and 20 stored, this returns 20.
            val v1 = fHist[0]
            val v2 = fHist[1]
            val v3 = fHist[2]
            return if (v1 >= v2 && v1 <= v3 ||
                    v1 <= v2 && v1 >= v3
            ) v1
            else if (v2 >= v1 && v2 <= v3 ||
                    v2 <= v1 && v2 >= v3
            ) v2
            else v3
        }

        /**
         * Decodes the position of a shape of [width] x [height]: either
         * the start of a new line, relative to the previous line start, or
         * the next shape on the current line, relative to the previous one.
         *
         * @return the (x, y) position of the shape.
         */
        fun decodeStripPosition(width: Int, height: Int): Pair<Int, Int> {
            val x: Int
            val y: Int
            // Set means the shape starts a new line.
            if (arithDecoder.decodeBit(oneByte, 0)) {
                // New line
                x = fs + decodeNumber(jCtx, -0x3FFFF, 0x3FFFE)
                // Example: page height 1000, shape height 30, offset 0: y = 999 - 30 + 1 = 970.
                y = fT + decodeNumber(tCtx, -0x3FFFF, 0x3FFFE) - height + 1
                fs = x
                fT = y
                // Until two more shapes arrive on this line, the median equals this line's y.
                fHist.fill(y)
            } else {
                // Same line: after the previous shape, near the recent median
                x = curs + decodeNumber(sCtx, -0x3FFFF, 0x3FFFE)
                y = getFHist() + decodeNumber(stripCtx2, -0x3FFFF, 0x3FFFE)
            }
            addStripHeight(y)
            // The last column of this shape. Example: x 100 and width 12 give 111, so an offset of
            // 3 places the next shape at 114.
            curs = x + width - 1
            return Pair(x, y)
        }

        /** Decodes a shape index and checks it against the dictionary size. */
        fun decodeMatchIndex(matches: List<Bitmap>): Int {
            // Checked first, because the range [0, -1] would be empty.
            if (matches.isEmpty()) throw DecodeException("no shapes to match")
            val idx = decodeNumber(idCtx, 0, matches.size - 1)
            // Turns any index outside the list into a DecodeException rather than an index error
            // in the caller.
            if (idx !in 0 until matches.size) throw DecodeException("match index")
            return idx
        }

        /** Decodes a refined shape: the reference index, then the width and height differences, then the bitmap. */
        fun decodeRefBitmap(matches: List<Bitmap>): Bitmap {
            val ref = matches[decodeMatchIndex(matches)]
            val dw = decodeNumber(dxRefCtx, -0x3FFFF, 0x3FFFE)
            val dh = decodeNumber(dyRefCtx, -0x3FFFF, 0x3FFFE)
            // The differences can make a size negative. checkShape then rejects it.
            return decodeRefinement(ref.width + dw, ref.height + dh, ref)
        }

        /** Decodes a bitmap whose width and height are fields of the record. */
        fun decodeSmallBitmap(): Bitmap {
            val width = decodeNumber(wCtx, 0, 0x3FFFE)
            val height = decodeNumber(hCtx, 0, 0x3FFFE)
            return decodeBitmap(width, height)
        }

        /**
         * Decodes all records of the stream. A leading record 9 takes the
         * given number of first shapes from [inheritedDict].
         *
         * @return the shapes collected and, unless [isDictionary], the
         *         finished page.
         */
        fun decodeSegments(inheritedDict: List<Bitmap>?, isDictionary: Boolean): Pair<List<Bitmap>, Page?> {
            var recordType = decodeNumber(recordTypeCtx, 0, 11)
            var nSyms = 0
            // After an optional shared-shape count, the first record must be the start record
            if (recordType == 9) {
                // This is the only use of stripCtx. A leading 9 carries only this count and does
                // not reset contexts.
                nSyms = decodeNumber(stripCtx, 0, 0x3FFFE)
                recordType = decodeNumber(recordTypeCtx, 0, 11)
            }
            if (recordType != 0) throw DecodeException("no start record")
            var width = decodeNumber(sizeCtx, 0, 0x3FFFE)
            var height = decodeNumber(sizeCtx, 0, 0x3FFFE)
            // A zero size falls back to 200
            if (width == 0) width = 200
            if (height == 0) height = 200
            // A set flag here is reserved and rejected
            val superfluousFlags = ByteArray(1)
            // A fresh context each time, so this bit is always decoded from state 0.
            if (arithDecoder.decodeBit(superfluousFlags, 0)) throw DecodeException("reserved flag")

            // Only pages are limited. Example: 8192 x 8192 is exactly 67,108,864 and is accepted.
            if (!isDictionary && width.toLong() * height > 64L * 1024 * 1024) throw DecodeException("page size")

            val syms = ArrayList<Bitmap>()
            if (nSyms > 0) {
                if (inheritedDict == null || nSyms > inheritedDict.size) throw DecodeException("shared dictionary missing")
                // Inherited shapes come first, so match indices count them before this stream's
                // own shapes.
                syms.addAll(inheritedDict.subList(0, nSyms))
            }
            // Reset the strip placement state
            fs = -1
            // The first line's y is measured from the top row of this size.
            fT = height - 1
            curs = 0

            val blits = ArrayList<Blit>()

            while (true) {
                // Checked once per record, so the loop cannot keep decoding padding.
                if (arithDecoder.isOverrun()) throw DecodeException("no end record")

                recordType = decodeNumber(recordTypeCtx, 0, 11)

                // Dictionaries may only hold stored shapes, resets, ignored data and the end record.
                if (isDictionary && recordType != 2 && recordType != 5 &&
                        recordType != 9 && recordType != 10 && recordType != 11) {
                    throw DecodeException("record $recordType in a dictionary")
                }

                when (recordType) {
                    1 -> {
                        // New shape, placed on the page and kept for reuse
                        val bitmap = decodeSmallBitmap()
                        addBlitAt(blits, bitmap)
                        // The shape is placed uncropped but stored cropped, so a later match of it
                        // uses the cropped size.
                        syms.add(bitmap.crop())
                    }
                    2 -> syms.add(decodeSmallBitmap().crop()) // new shape, kept for reuse only
                    3 -> addBlitAt(blits, decodeSmallBitmap()) // new shape, placed only
                    4 -> {
                        // Refined shape, placed on the page and kept for reuse
                        val bitmap = decodeRefBitmap(syms)
                        addBlitAt(blits, bitmap)
                        syms.add(bitmap.crop())
                    }
                    5 -> syms.add(decodeRefBitmap(syms).crop()) // refined shape, kept for reuse only
                    6 -> addBlitAt(blits, decodeRefBitmap(syms)) // refined shape, placed only
                    7 -> {
                        // Reads only an index; no bitmap data follows.
                        val mmr = syms[decodeMatchIndex(syms)]
                        // This is an instance of a previously-decoded shape
                        addBlitAt(blits, mmr)
                    }
                    8 -> {
                        // Place this at the exact position requested in the file
                        val mmr = decodeSmallBitmap()
                        // Example: y 50 with a shape 10 rows tall is placed at 40. These
                        // placements leave the strip state unchanged.
                        val x = decodeNumber(xCtx8, 1, width)
                        val y = decodeNumber(yCtx8, 1, height)
                        // Top-left to bottom-left coordinate conversion
                        addBlit(blits, mmr, Pair(x - 1, y - mmr.height))
                    }
                    // Only the integer contexts are reset. The generic contexts, the new-line flag
                    // and the strip state carry over.
                    9 -> resetContexts()
                    10 -> {
                        // Just read it all and ignore it
                        val index = decodeNumber(countCtx, 0, 0x3FFFE)
                        // Up to 0x3FFFE values. They are discarded, but they still adapt valueCtx.
                        for (i in 0 until index) {
                            decodeNumber(valueCtx, 0, 255)
                        }
                    }
                    11 -> return Pair(syms, if (isDictionary) null else Page(width, height, blits))
                    else -> throw DecodeException("record type $recordType")
                }
            }
        }

        /** Places [bitmap] at the position decoded from the strip state. */
        private fun addBlitAt(blits: MutableList<Blit>, bitmap: Bitmap) {
            val (x, y) = decodeStripPosition(bitmap.width, bitmap.height)
            addBlit(blits, bitmap, Pair(x, y))
        }

        private fun addBlit(blits: MutableList<Blit>, bitmap: Bitmap, pos: Pair<Int, Int>) {
            blits.add(Blit(bitmap, pos.first, pos.second))
        }
    }

}
