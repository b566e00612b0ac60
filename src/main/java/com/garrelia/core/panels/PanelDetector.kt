package com.garrelia.core.panels

/**
 * Detects the comic panels on a page by recursive splitting along gutter
 * bands, then returns them normalized (0-1 fractions) in reading order. Works
 * on a downscaled integer grayscale copy of the page.
 */
object PanelDetector {
    private const val MAX_SIDE = 480
    private const val BG_TOLERANCE = 36
    private const val MAX_DEPTH = 8
    /**
     * Fraction of the downscaled image's area, not of the original page.
     */
    private const val MIN_PANEL_AREA = 0.012

    /** A panel as pixel offsets + size. */
    data class Box(val x: Int, val y: Int, val width: Int, val height: Int)

    /**
     * A downscaled grayscale page: luminance over the (possibly transparent)
     * page composited onto white.
     */
    class GrayImage(val width: Int, val height: Int, private val pixels: IntArray) {
        fun pixelAt(x: Int, y: Int): Int = pixels[y * width + x]

        /** Dominant border shade, quantized to 16 levels (the last bucket wins ties). */
        fun dominantBorderShade(): Int {
            val buckets = IntArray(16)
            var x = 0
            while (x < width) {
                // Values are 0-255 after downscale, so the index stays within 0-15. Corner pixels
                // are counted twice.
                buckets[pixelAt(x, 0) / 16]++
                buckets[pixelAt(x, height - 1) / 16]++
                x++
            }
            var y = 0
            while (y < height) {
                buckets[pixelAt(0, y) / 16]++
                buckets[pixelAt(width - 1, y) / 16]++
                y++
            }
            var dominant = 0
            for (i in buckets.indices) {
                if (buckets[i] >= buckets[dominant]) dominant = i
            }
            // The bucket midpoint, e.g. bucket 15 gives 248.
            return dominant * 16 + 8
        }

        fun isSimilar(x: Int, y: Int, shade: Int): Boolean =
            kotlin.math.abs(pixelAt(x, y) - shade) <= BG_TOLERANCE

        /** Row (`horizontal`) or column [line] across `box` is a gutter when nearly all of
         * it is background (at most a 1.5% allowance of non-background pixels). */
        fun isBlank(line: Int, box: Box, horizontal: Boolean, shade: Int): Boolean {
            val length = if (horizontal) box.width else box.height
            // A 400-pixel line tolerates 6 misses; lines shorter than 67 pixels tolerate none.
            val allowance = (length * 0.015).toInt()
            var misses = 0
            var i = 0
            while (i < length) {
                val x = if (horizontal) box.x + i else line
                val y = if (horizontal) line else box.y + i
                if (!isSimilar(x, y, shade)) {
                    misses++
                    if (misses > allowance) return false
                }
                i++
            }
            return true
        }

        /** Runs of content within `box` along one axis, separated by at least `minRun`
         * consecutive blank lines. Segments are stored as absolute image coordinates. */
        fun findSegments(box: Box, horizontal: Boolean, shade: Int, minRun: Int): List<Box> {
            val start = if (horizontal) box.y else box.x
            val end = start + if (horizontal) box.height else box.width
            val segments = ArrayList<Box>()
            var segStart: Int? = null
            var blankRun = 0
            var i = start
            while (i < end) {
                if (isBlank(i, box, horizontal, shade)) {
                    blankRun++
                    if (blankRun == minRun) {
                        segStart = flushSegment(segStart, segments, horizontal, box, i - minRun + 1)
                    }
                } else {
                    // A segment opens at the first content line after a gutter.
                    if (segStart == null) segStart = i
                    blankRun = 0
                }
                i++
            }
            // Closes a segment running to the box end; trailing blanks shorter than minRun stay in
            // it.
            flushSegment(segStart, segments, horizontal, box, end)
            return segments
        }

        /** Shrink `box` to drop pure-background margins.
         * Returns null when the whole box is background. */
        fun trimMargins(box: Box, shade: Int): Box? {
            var top = box.y
            var bottom = box.y + box.height - 1
            var left = box.x
            var right = box.x + box.width - 1
            // Rows are tested across the full box width.
            val trial = Box(box.x, box.y, box.width, box.height)
            while (top <= bottom && isBlank(top, trial, true, shade)) top++
            while (bottom >= top && isBlank(bottom, trial, true, shade)) bottom--
            if (top > bottom) return null

            // Columns are tested only over the rows that survived trimming, so blank top and
            // bottom margins don't count against them.
            val vertical = Box(box.x, top, box.width, bottom - top + 1)
            while (left <= right && isBlank(left, vertical, false, shade)) left++
            while (right >= left && isBlank(right, vertical, false, shade)) right--
            if (left > right) return null
            return Box(left, top, right - left + 1, bottom - top + 1)
        }

        /** Close the open segment at `end`; keeps it open when `end` is not past its start. */
        private fun flushSegment(
            segStart: Int?,
            segments: MutableList<Box>,
            horizontal: Boolean,
            box: Box,
            end: Int,
        ): Int? {
            if (segStart == null) return null
            if (end <= segStart) return segStart
            segments.add(
                if (horizontal) Box(box.x, segStart, box.width, end - segStart)
                else Box(segStart, box.y, end - segStart, box.height),
            )
            return null
        }

        companion object {
            /** Box-average an ARGB page down to at most [MAX_SIDE] pixels a side as grayscale.
             * Returns null for empty sizes or a too-short pixel buffer. */
            fun downscale(pixels: IntArray, width: Int, height: Int): GrayImage? {
                // Guards the pixel indexing below.
                if (width <= 0 || height <= 0 || pixels.size < width * height) return null
                val (scaledWidth, scaledHeight) = PanelDetector.downscaleSize(width, height)
                val gray = IntArray(scaledWidth * scaledHeight)
                for (row in 0 until scaledHeight) {
                    // Integer division maps each output row to a source range: for height 1000
                    // scaled to 480, row 1 covers source rows 2..3. maxOf keeps every range at
                    // least one pixel, so the average never divides by zero.
                    val top = row * height / scaledHeight
                    val bottom = maxOf(top + 1, (row + 1) * height / scaledHeight)
                    for (col in 0 until scaledWidth) {
                        val left = col * width / scaledWidth
                        val right = maxOf(left + 1, (col + 1) * width / scaledWidth)
                        var sum = 0.0
                        for (y in top until bottom) {
                            for (x in left until right) {
                                sum += luminance(pixels[y * width + x])
                            }
                        }
                        gray[row * scaledWidth + col] =
                            Math.round(sum / ((bottom - top) * (right - left))).toInt().coerceIn(0, 255)
                    }
                }
                return GrayImage(scaledWidth, scaledHeight, gray)
            }

            /** Rec. 601 luminance (0-255) of an ARGB pixel composited onto white. */
            private fun luminance(argb: Int): Double {
                val alpha = (argb ushr 24 and 0xFF) / 255.0
                val r = (argb ushr 16 and 0xFF)
                val g = (argb ushr 8 and 0xFF)
                val b = (argb and 0xFF)
                // A fully transparent pixel reads as 255, white.
                return (0.299 * r + 0.587 * g + 0.114 * b) * alpha + 255 * (1 - alpha)
            }
        }
    }

    /** Size of the downscaled image: the longer side capped at [MAX_SIDE]. */
    fun downscaleSize(width: Int, height: Int): Pair<Int, Int> {
        // 1200x800 gives ratio 0.4 and 480x320. Smaller pages keep their size because the ratio is
        // capped at 1.
        val ratio = minOf(1.0, MAX_SIDE.toDouble() / maxOf(width, height, 1))
        // Very thin pages still get at least one pixel per side.
        return maxOf(1, (width * ratio).toInt()) to maxOf(1, (height * ratio).toInt())
    }

    /**
     * Find panels on an ARGB page in reading order, or get the whole page back as
     * one panel when detection finds fewer than two. With [rightToLeft], panels
     * side by side are read right to left.
     */
    fun detectPanels(pixels: IntArray, width: Int, height: Int, rightToLeft: Boolean): List<Panel> {
        val image = GrayImage.downscale(pixels, width, height) ?: return listOf(Panel.full)
        val shade = image.dominantBorderShade()

        val boxes = ArrayList<Box>()
        val whole = image.trimMargins(Box(0, 0, image.width, image.height), shade) ?: run {
            // The whole cleaned page is background: nothing to find.
            return listOf(Panel.full)
        }
        split(whole, image, shade, rightToLeft, 0, boxes)

        // Drop boxes under 1.2% of the page area and require more than one panel.
        val minArea = image.width * image.height * MIN_PANEL_AREA
        // minArea is in downscaled pixels: 480x320 gives 1843.2.
        val kept = boxes.filter { it.width * it.height >= minArea }
        // A single surviving box is returned as the whole page.
        if (kept.size <= 1) return listOf(Panel.full)

        return kept.map {
            Panel(
                x = it.x.toDouble() / image.width,
                y = it.y.toDouble() / image.height,
                width = it.width.toDouble() / image.width,
                height = it.height.toDouble() / image.height,
            )
        }
    }

    private fun split(
        box: Box?,
        image: GrayImage,
        shade: Int,
        rightToLeft: Boolean,
        depth: Int,
        out: MutableList<Box>,
    ) {
        var current = box
        // A null box means trimMargins found only background. Boxes 2 pixels or thinner are
        // dropped.
        if (current == null || current.width <= 2 || current.height <= 2) return
        // Recursion depth is bounded; the box is kept unsplit at the limit.
        if (depth >= MAX_DEPTH) {
            out.add(current)
            return
        }

        // Gutter band width: a band has to be this wide to count as one.
        val minGutter = maxOf(2, (maxOf(image.width, image.height) * 0.006).toInt())

        // Horizontal gutters first: bands stacked top to bottom.
        val rows = image.findSegments(current, horizontal = true, shade, minGutter)
        // At a 480-pixel longest side minGutter is 2 (2.88 truncated). Each band is trimmed before
        // recursing, so deeper levels see tight boxes, and output order follows reading order
        // depth-first.
        if (rows.size > 1) {
            for (row in rows) split(image.trimMargins(row, shade), image, shade, rightToLeft, depth + 1, out)
            return
        }

        // Otherwise vertical gutters: panels side by side, right first for right-to-left.
        val columns = image.findSegments(current, horizontal = false, shade, minGutter)
        if (columns.size > 1) {
            // Only columns are reversed; rows are always read top to bottom.
            val ordered = if (rightToLeft) columns.reversed() else columns
            for (column in ordered) split(image.trimMargins(column, shade), image, shade, rightToLeft, depth + 1, out)
            return
        }

        // Unsplittable: the remaining box is a panel.
        out.add(current)
    }
}
