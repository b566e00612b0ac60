package com.garrelia.core.reader

import kotlin.math.abs

/**
 * Decides whether a page is a two-page spread and where its gutter is, from
 * the page pixels.
 */
object SpreadDetector {
    sealed interface PageShape {
        /** Gutter x as a 0–1 fraction of image width, or null = even split. */
        val spine: Double?
        /** A single page: show whole. */
        object SinglePageShape : PageShape {
            override val spine: Double? get() = null
            override fun toString() = "Single"
            override fun hashCode() = 895725645
            override fun equals(other: Any?) = other is SinglePageShape
        }
        data class SpreadPageShape(override val spine: Double) : PageShape {
            override fun toString() = "Spread(spine=$spine)"
        }
    }

    data class ReadResult(val shape: PageShape, val seen: Boolean) {
        override fun toString() = "Read(shape=$shape, seen=$seen)"
    }

    fun isWideAspect(ratio: Double) = ratio >= 0.95

    fun isMostlyDark(means: List<Double>): Boolean =
        means.size >= 6 && means.count { it < 0.8 } >= (means.size * 0.9) - 2

    /** Luminance (0–255) of an ARGB pixel composited over the given paper luminance. */
    fun compositeLuminance(argb: Int, paper: Int): Double {
        val a = ((argb ushr 24) and 0xFF) / 255.0
        val lum = 0.299 * ((argb ushr 16) and 0xFF) +
            0.587 * ((argb ushr 8) and 0xFF) + 0.114 * (argb and 0xFF)
        return lum * a + paper * (1 - a)
    }

    /**
     * Per-column luminance: the page, minus a 3% top and bottom margin, is cut
     * into 12 horizontal bands that are averaged per column; each column then
     * takes its 2nd-highest band value.
     */
    fun computeColumnProfile(pixels: IntArray, width: Int, height: Int): List<Double> {
        // Returns empty when the array holds fewer than width × height pixels, which then leaves
        // findGutter with no gutter.
        if (width <= 0 || height <= 0 || pixels.size < width * height) return emptyList()
        val size = width * height
        // With black paper, transparent pixels read as dark, the same as gutter shadow.
        val comp = DoubleArray(size) { compositeLuminance(pixels[it], 0) } // 0 = black paper
        val margin = height * 3 / 100
        val start = margin
        // Ensures at least 12 rows so every band gets one. On very short images the range runs
        // past the last row, and the read below clamps it: height 10 gives end 12, and rows 10 and
        // 11 reuse row 9.
        val end = maxOf(margin + 12, height - margin)
        val bands = 12
        val bandMeans = (0 until bands).map { b ->
            val y0 = start + (end - start) * b / bands
            // At least one row per band, so the division below is never by zero.
            val y1 = maxOf(start + (end - start) * (b + 1) / bands, y0 + 1)
            List(width) { x ->
                var sum = 0.0
                for (y in y0 until y1) sum += comp[minOf(y, height - 1) * width + x]
                sum / (y1 - y0)
            }
        }
        // A column is bright if any two bands are bright, so a gutter column must be dark in all
        // but at most one band.
        return secondHighestPerColumn(bandMeans)
    }

    /**
     * Per column, the 2nd-highest value across bands. Bands whose width differs
     * from the first are ignored; with fewer than 3 bands the first is returned.
     */
    fun secondHighestPerColumn(bandMeans: List<List<Double>>): List<Double> {
        val width = bandMeans.firstOrNull()?.size ?: return emptyList()
        val bands = bandMeans.filter { it.size == width }
        if (bands.size < 3) return bands.firstOrNull() ?: emptyList()
        // Sorted ascending, so the element at size − 2 is the second-highest.
        return List(width) { x -> bands.map { it[x] }.sorted().let { it[it.size - 2] } }
    }

    /** Value of the closest page key within 6 of [page], or null. */
    fun nearestAlpha(page: Int, alphaByPage: Map<Int, Double>): Double? =
        alphaByPage.filter { abs(it.key - page) <= 6 }.entries.minByOrNull { abs(it.key - page) }?.value

    /**
     * Find the gutter column. Strategy:
     *  1) a narrow dark valley in the central 40–60% of columns
     *     (see [findStrongGutter]);
     *  2) failing that, the darkest smoothed column in that band, when it lies at
     *     least 20 below the median of the smoothed central 30–70%.
     * Returns a 0–1 fraction, or null when there's no convincing gutter.
     */
    fun findGutter(profile: List<Double>): Double? {
        val n = profile.size
        if (n < 20) return null
        findStrongGutter(profile)?.let { return it }

        // Smooth, then take the darkest column of the central band.
        val k = maxOf(1, n / 200)
        val smoothed = DoubleArray(n) { i ->
            var sum = 0.0; var cnt = 0
            val lo = maxOf(0, i - k); val hi = minOf(n - 1, i + k)
            for (j in lo..hi) { sum += profile[j]; cnt++ }
            sum / cnt
        }
        // Both ends are inclusive: n = 400 searches 160..240.
        val ls = (n * 0.40).toInt(); val le = (n * 0.60).toInt()
        var best = ls
        // Strict < keeps the leftmost column on ties.
        for (i in ls..le) if (smoothed[i] < smoothed[best]) best = i
        // The median of indices 120..280 for n = 400, which is 161 values.
        val inner = smoothed.copyOfRange((n * 0.30).toInt(), (n * 0.70).toInt() + 1).sorted()
        val center = inner[inner.size / 2]
        val troughDepth = center - smoothed[best]
        if (troughDepth < 20) return null // trough too shallow

        // The run grows while columns stay at or below half the trough depth, and never leaves the
        // 40–60% band.
        val threshold = smoothed[best] + (center - smoothed[best]) / 2
        var l = best; var r = best
        while (l > ls && smoothed[l - 1] <= threshold) l--
        while (r < le && smoothed[r + 1] <= threshold) r++
        return ((l + r) / 2.0 + 0.5) / n
    }

    /** Narrow column darker than its neighbours, searched in the central 40–60%. */
    fun findStrongGutter(profile: List<Double>): Double? {
        val n = profile.size
        val lo = (n * 0.40).toInt(); val hi = (n * 0.60).toInt()
        val scores = (lo..hi).map { it to edgeStrength(profile, it) }
        // On ties the last column wins.
        var peak: Pair<Int, Double>? = null
        for (p in scores) if (peak == null || p.second >= peak.second) peak = p
        if (peak == null || peak.second < 20) return null // needs a clear dip below its neighbours
        // Grow the region around the peak.
        var l = peak.first; var r = peak.first
        // Columns scoring at least 60% of the peak join the run: a peak of 40 admits 24 and above.
        while (l > lo && edgeStrength(profile, l - 1) >= peak.second * 0.6) l--
        while (r < hi && edgeStrength(profile, r + 1) >= peak.second * 0.6) r++
        // A wide run is not a narrow gutter.
        if (r - l >= 6) return null
        // ...and it must clearly beat any other dip outside it.
        val nextBest = scores.filter { it.first !in (l - 3)..(r + 3) }.maxOfOrNull { it.second } ?: 0.0
        // With a peak of 40, any dip above 30 outside the run rejects it.
        if (nextBest > peak.second * 0.75) return null
        return ((l + r) / 2.0 + 0.5) / n
    }

    /**
     * How far a column lies below the brightest column on each side (within 3),
     * taking the lower of the two sides; 0 when a side has no columns.
     */
    private fun edgeStrength(profile: List<Double>, c: Int): Double {
        val left = ((c - 3) until c).filter { it in profile.indices }.maxOfOrNull { profile[it] } ?: return 0.0
        val right = ((c + 1)..(c + 3)).filter { it in profile.indices }.maxOfOrNull { profile[it] } ?: return 0.0
        // Negative when the column is brighter than a side.
        return minOf(left, right) - profile[c]
    }

    /** Up to 24 evenly spaced page indices, first and last included. */
    fun samplePositions(pageCount: Int): List<Int> {
        if (pageCount <= 0) return emptyList()
        val budget = minOf(pageCount, 24)
        return (0 until budget)
            .map { (it * maxOf(pageCount - 1, 0)) / maxOf(budget - 1, 1) }
            .toSortedSet()
            .toList()
    }

    /** Confidence `2·s·max(α,1−α)`; with no support it reduces to `2·s`. */
    fun confidenceScore(s: Double, alpha: Double?): Double =
        if (alpha == null) 2.0 * s else 2.0 * s * maxOf(alpha, 1.0 - alpha)

    /** Scales a size to at most 400 wide, keeping the aspect ratio; both sides at least 1. */
    fun scaledSize(width: Int, height: Int): Pair<Int, Int> {
        val w = minOf(width, 400).coerceAtLeast(1)
        // 1200 × 800 gives 400 × 266. A width of 0 or less still yields width 1.
        val h = maxOf(1, (w.toDouble() * height / maxOf(width, 1)).toInt())
        return w to h
    }

    fun classifyShape(aspectRatio: Double, profile: List<Double>, alpha: Double?): PageShape {
        if (aspectRatio < 0.8) return PageShape.SinglePageShape
        val g = findGutter(profile)
        if (g != null) return PageShape.SpreadPageShape(g)
        // Aspect 0.8–0.95 with no gutter stays single. Wider pages split at alpha, or at the
        // middle without it.
        return if (isWideAspect(aspectRatio)) PageShape.SpreadPageShape(alpha ?: 0.5) else PageShape.SinglePageShape
    }

    /**
     * Analyze one page image. `source` is invoked only when spread analysis is
     * actually needed (portrait pages skip the costly bitmap extraction).
     */
    fun analyzePage(
        width: Int,
        height: Int,
        source: () -> Triple<IntArray, Int, Int>?,
        alpha: Double?,
    ): ReadResult {
        // Avoids dividing by zero in the ratio.
        if (height <= 0) return ReadResult(PageShape.SinglePageShape, false)
        val ratio = width.toDouble() / height.toDouble()
        // Same 0.8 cutoff as classifyShape, so source is never called for portrait pages.
        if (ratio < 0.8) return ReadResult(PageShape.SinglePageShape, false) // portrait: skip decode
        val payload = source()
        // A null payload yields an empty profile, so classification falls back to aspect ratio
        // alone.
        val profile = payload?.let { (pixels, w, h) ->
            computeColumnProfile(pixels, w, h)
        } ?: emptyList()
        // True only when the pixels themselves show a gutter, not when the aspect fallback
        // produced a spread.
        val seen = findGutter(profile) != null
        return ReadResult(classifyShape(ratio, profile, alpha), seen)
    }
}
