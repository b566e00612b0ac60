package com.garrelia.core.reader

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Picks a band background colour and text colour from a list of sampled
 * colours.
 *
 * The pipeline:
 *  1. Bucket colours in 12 hue buckets, discard neutral / dark pixels.
 *  2. Score each pair of adjacent buckets by `count * avgSaturation`.
 *  3. Pick the winner.
 *  4. Clamp S and V, dial V down for a softer tint.
 *  5. Run a contrast-enforcement loop nudging V until text-on-bg meets
 *     WCAG AA (≥4.5:1). Light text is chosen when white reaches 2.6:1 or
 *     beats black; dark text switches to light text if it can't reach AA
 *     even at full brightness.
 */
object BandPicker {

    private val white = RGBColor.fromRgb(0xFFFFFF)
    private val black = RGBColor.fromRgb(0x000000)

    /** Background colour and whether text on it should be light. */
    data class Band(
        val background: RGBColor,
        val lightText: Boolean
    )

    /**
     * @param sampleColors  sampled colours. Empty list returns a neutral
     *                      fallback.
     */
    fun pickBand(sampleColors: List<RGBColor>): Band {
        // This also keeps n nonzero in the average fallback.
        if (sampleColors.isEmpty()) {
            return Band(
                background = RGBColor.fromRgb(0x5A5A60), // dark neutral grey
                lightText = true
            )
        }

        // Stage 1: histogram into 12 hue buckets. Skip low-saturation and
        // dark pixels.
        val bucketCount = 12
        val buckets = Array(bucketCount) { Bucket() }
        var totalR = 0.0; var totalG = 0.0; var totalB = 0.0
        for (c in sampleColors) {
            totalR += c.red; totalG += c.green; totalB += c.blue
            val hsv = toHsv(c)
            if (hsv.s < 0.38 || hsv.v < 0.30) continue
            // Hue is in [0, 1). For example, 0.95 * 12 gives bucket 11, and rem guards the edge at
            // 12.
            val bi = (hsv.h * bucketCount).toInt().rem(bucketCount)
            val b = buckets[bi]
            b.count += 1
            b.sumR += c.red; b.sumG += c.green; b.sumB += c.blue
            b.sumS += hsv.s
        }

        // Stage 2: score each bucket together with its next neighbour
        // (wrapping around), then pick the best.
        val regionScores = (0 until bucketCount).map { i ->
            val a = buckets[i]; val bb = buckets[(i + 1) % bucketCount]
            val totalCount = a.count + bb.count
            if (totalCount == 0) Scored(0.0, 0, black)
            else {
                // Count times average saturation reduces to the summed saturation of both buckets,
                // so this equals a.sumS + bb.sumS.
                Scored(
                    score = totalCount * (a.sumS + bb.sumS) / totalCount,
                    count = totalCount,
                    colour = RGBColor(
                        (a.sumR + bb.sumR) / totalCount,
                        (a.sumG + bb.sumG) / totalCount,
                        (a.sumB + bb.sumB) / totalCount
                    )
                )
            }
        }
        // The threshold is 8% of all samples, including the discarded ones: 50 samples give 4.
        // Below 13 samples it is 0, so the count > 0 check is what drops empty pairs.
        val minCount = (sampleColors.size * 0.08).toInt()
        val best = regionScores
            .filter { it.count >= minCount && it.count > 0 }
            .maxByOrNull { it.score }

        // Stage 3: clamp saturation and scale value down.
        val hsv: HSV = if (best != null) {
            val h = toHsv(best.colour)
            val s = max(0.45, min(0.82, h.s))
            val v = h.v * 0.84
            HSV(h.h, s, v)
        } else {
            // Fallback: average colour, heavily clipped.
            val n = sampleColors.size.toDouble()
            val avg = toHsv(RGBColor(totalR / n, totalG / n, totalB / n))
            val s = min(avg.s, 0.30)
            // Bright averages are compressed (v 0.9 gives 0.42 + 0.3 * 0.30 = 0.51), and dark ones
            // get a floor (v 0.2 gives max(0.168, 0.22) = 0.22).
            val v = if (avg.v > 0.6) 0.42 + (avg.v - 0.6) * 0.30 else max(avg.v * 0.84, 0.22)
            HSV(avg.h, s, v)
        }
        // This clamp applies to both branches and mutates hsv in place, which the loop below keeps
        // doing.
        hsv.v = min(max(hsv.v, 0.20), 0.86)

        // Stage 4: contrast enforcement. Push V up/down until the chosen
        // text colour passes WCAG AA. At most 40 iterations.
        var bg = toRgb(hsv)
        // Initial: light text if white reaches 2.6:1 or beats black.
        val whiteContrast = contrastRatio(bg, white)
        val blackContrast = contrastRatio(bg, black)
        // A mid grey with luminance 0.2 gives white 1.05 / 0.25 = 4.2 and black 0.25 / 0.05 = 5.0.
        // That is light text, because 4.2 ≥ 2.6.
        var lightText = whiteContrast >= 2.6 || whiteContrast >= blackContrast
        var iter = 0
        // After 40 tries the loop returns whatever it reached, even below 4.5.
        while (iter < 40) {
            val text = if (lightText) white else black
            val cr = contrastRatio(bg, text)
            if (cr >= 4.5) break
            // Lighten the background for dark text, darken it for light text.
            if (!lightText) {
                hsv.v = min(1.0, hsv.v * 1.03 + 0.01)
            } else {
                // The darkening is geometric, so V never reaches 0. Forty steps scale it by about
                // 0.2.
                hsv.v *= 0.96
            }
            bg = toRgb(hsv)
            // Switch to light text once dark text can't reach AA even at
            // full brightness.
            if (!lightText && contrastRatio(bg, text) < 4.5 && hsv.v >= 1.0) {
                // Once set, light text is never switched back, so every later step darkens.
                lightText = true
            }
            iter++
        }
        return Band(bg, lightText)
    }

    private class Bucket(
        var count: Int = 0,
        var sumR: Double = 0.0,
        var sumG: Double = 0.0,
        var sumB: Double = 0.0,
        var sumS: Double = 0.0
    )

    private data class Scored(val score: Double, val count: Int, val colour: RGBColor)

    // ── Colour utilities ────────────────────────────────────────────────

    data class HSV(val h: Double, var s: Double, var v: Double)

    fun toHsv(c: RGBColor): HSV {
        val maxC = max(c.red, max(c.green, c.blue))
        val minC = min(c.red, min(c.green, c.blue))
        val d = maxC - minC
        var h = 0.0
        if (d > 0) {
            h = when (maxC) {
                // rem keeps this term below 6 in magnitude. A negative result is wrapped at the
                // check below.
                c.red -> ((c.green - c.blue) / d).rem(6)
                c.green -> ((c.blue - c.red) / d) + 2
                else -> ((c.red - c.green) / d) + 4
            }
            h /= 6
            if (h < 0) h += 1
        }
        val s = if (maxC == 0.0) 0.0 else d / maxC
        return HSV(h, s, maxC)
    }

    fun toRgb(hsv: HSV): RGBColor {
        // This wraps any hue into [0, 1) before scaling it to six sectors.
        val h6 = (hsv.h - floor(hsv.h)) * 6
        val i = h6.toInt().rem(6)
        val f = h6 - floor(h6)
        val p = hsv.v * (1 - hsv.s)
        val q = hsv.v * (1 - hsv.s * f)
        val t = hsv.v * (1 - hsv.s * (1 - f))
        return when (i) {
            0 -> RGBColor(hsv.v, t, p)
            1 -> RGBColor(q, hsv.v, p)
            2 -> RGBColor(p, hsv.v, t)
            3 -> RGBColor(p, q, hsv.v)
            4 -> RGBColor(t, p, hsv.v)
            else -> RGBColor(hsv.v, p, q)
        }
    }

    /** sRGB relative luminance — WCAG 2 spec. */
    fun luminance(c: RGBColor): Double {
        return 0.2126 * lin(c.red) + 0.7152 * lin(c.green) + 0.0722 * lin(c.blue)
    }

    private fun lin(v: Double) = if (v <= 0.03928) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)

    fun contrastRatio(a: RGBColor, b: RGBColor): Double {
        val la = luminance(a); val lb = luminance(b)
        val lighter = max(la, lb); val darker = min(la, lb)
        // The 0.05 offsets bound the ratio to 1..21.
        return (lighter + 0.05) / (darker + 0.05)
    }
}
