package com.garrelia.core.reader

import kotlin.math.abs
import kotlin.math.roundToInt

/** Pure color math for sampling an image's dominant color. */
object ImageColorSampler {

    /**
     * The dimensions to scale a [width]x[height] image to so it fits within a 48px thumbnail,
     * preserving aspect ratio. Degenerate input maps to a 1x1 thumbnail.
     */
    fun scaleToThumbnail(width: Int, height: Int): Pair<Int, Int> {
        if (width <= 0 || height <= 0) return 1 to 1
        val target = 48
        // The longer side sets the scale, so 200x100 gives a factor of 0.24 and a 48x24 thumbnail.
        val scale = target.toDouble() / maxOf(width, height)
        // A very thin image still keeps at least one pixel: 1000x5 scales the short side to 0.24,
        // which rounds to 0 and is raised to 1.
        val w = (width * scale).roundToInt().coerceAtLeast(1)
        val h = (height * scale).roundToInt().coerceAtLeast(1)
        return w to h
    }

    /**
     * The packed-ARGB dominant color of [colors] (see [dominantColor]), or opaque white when
     * there is none — so a cover with no usable pixels still yields a neutral tint.
     */
    fun dominantColorOrDefault(colors: IntArray): Int = dominantColor(colors) ?: 0xFFFFFFFF.toInt()

    /**
     * The dominant color of [colors] as packed `0xFFRRGGBB`, or `null` when [colors] is empty.
     * Translucent pixels are first alpha-blended over white; colors are then quantized to 3 bits
     * per channel and the most common bucket wins, with its average color returned at full
     * opacity.
     */
    fun dominantColor(colors: IntArray): Int? {
        // bucket -> counts of [count, sumR, sumG, sumB]
        val buckets = LinkedHashMap<Int, IntArray>()
        for (argb in colors) {
            val a = argb ushr 24 and 0xFF
            // Blend translucent pixels over white.
            fun channel(shift: Int): Int {
                val c = argb ushr shift and 0xFF
                // Over white, a black channel at alpha 128 becomes (0 + 255 * 127) / 255 = 127.
                return if (a == 255) c else ((c * a + 255 * (255 - a)) / 255.0).roundToInt()
            }
            val r = channel(16)
            val g = channel(8)
            val b = channel(0)
            // The top 3 bits of each channel form a 9-bit key, giving 512 buckets; r = 200
            // contributes 6.
            val key = ((r shr 5) shl 6) or ((g shr 5) shl 3) or (b shr 5)
            val acc = buckets.getOrPut(key) { IntArray(4) }
            acc[0]++
            acc[1] += r
            acc[2] += g
            acc[3] += b
        }
        // maxByOrNull keeps the first maximum, and the map keeps insertion order, so a tie goes to
        // the bucket seen first.
        val best = buckets.values.maxByOrNull { it[0] } ?: return null
        if (best[0] == 0) return null
        val count = best[0]
        fun avg(sum: Int) = (sum.toDouble() / count).roundToInt().coerceIn(0, 255)
        return 0xFF shl 24 or (avg(best[1]) shl 16) or (avg(best[2]) shl 8) or avg(best[3])
    }

    /**
     * The value in [map] whose key is nearest [key] by absolute distance — ties go to the smaller
     * key, so the pick is independent of map iteration order. An exact key match wins outright.
     * Null when [map] is empty.
     */
    fun nearestValue(key: Int, map: Map<Int, Int>): Int? {
        map[key]?.let { return it }
        val nearest = map.keys.minWithOrNull { a, b ->
            val da = abs(a - key)
            val db = abs(b - key)
            if (da != db) da.compareTo(db) else a.compareTo(b)
        } ?: return null
        return map[nearest]
    }
}
