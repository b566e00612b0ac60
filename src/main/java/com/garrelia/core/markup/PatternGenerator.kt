/*
 * Turns a PaperPattern choice and a packed ARGB base color into vector shapes that describe one
 * 64-unit square tile of paper decoration. buildPattern first derives a lighter fill tint and a
 * darker accent tint from the base color with mixColor. Each pattern branch then appends
 * rectangles, ovals, polylines or filled outlines to a single list, in drawing order. Heart and
 * star outlines come from heartPoints and starPoints, which chain the Bezier and arc samplers. The
 * object keeps no state between calls.
 */
package com.garrelia.core.markup

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object PatternGenerator {

    // ── Color helpers ─────────────────────────────────────────────────────────

    /** Linear mix of the RGB channels of two packed ARGB longs, keeping the first color's alpha. */
    fun mixColor(color: Long, other: Long, t: Double): Long {
        // Alpha is masked from the first color unchanged, and each RGB byte is interpolated
        // separately. For example, black mixed with white at t=0.55 gives 255*0.55=140.25, which
        // rounds to 140 in every channel.
        return (color and 0xFF000000L) or
            (interpolateChannel(color, other, t, 16) shl 16) or
            (interpolateChannel(color, other, t, 8) shl 8) or
            interpolateChannel(color, other, t, 0)
    }

    private fun interpolateChannel(color: Long, other: Long, t: Double, shift: Int): Long {
        fun ch(c: Long) = ((c ushr shift) and 0xFF).toDouble()
        // ch isolates the 8-bit channel at the given shift. The clamp keeps a t outside 0..1 from
        // producing a value that would spill into the neighbouring byte.
        return Math.round(ch(color) + (ch(other) - ch(color)) * t).coerceIn(0, 255)
    }

    /**
     * Expects alpha in 0..1. For example, 0.55 gives round(140.25)=140 in the top byte, and the
     * RGB bytes are kept.
     */
    fun withAlpha(color: Long, alpha: Double): Long =
        ((Math.round(alpha * 255)) shl 24) or (color and 0x00FFFFFFL)

    // ── Shape primitives ──────────────────────────────────────────────────────

    sealed interface PatternShape {
        data class Rect(val x: Double, val y: Double, val width: Double, val height: Double, val argb: Long) : PatternShape
        data class Oval(val x: Double, val y: Double, val width: Double, val height: Double, val argb: Long) : PatternShape
        // Each inner list is one open polyline, and all of them are stroked at the given width in
        // one color.
        data class Lines(val lines: List<List<InkVector>>, val width: Double, val argb: Long) : PatternShape
        // Each inner list is one vertex outline to be filled, and all of them share one color.
        data class Fill(val polygons: List<List<InkVector>>, val argb: Long) : PatternShape
    }

    // ── Build pattern ─────────────────────────────────────────────────────────

    fun buildPattern(pattern: PaperPattern, color: Long): List<PatternShape> {
        // Tile edge length; every branch lays out its coordinates inside 0..s.
        val s = 64.0
        val fill = mixColor(color, 0xFFFFFFFFL, 0.55)
        val accent = mixColor(color, 0xFF000000L, 0.25)
        val out = mutableListOf<PatternShape>()

        when (pattern) {
            // Solid adds nothing, so the caller gets an empty list.
            PaperPattern.solid -> {}

            PaperPattern.stripes -> {
                val rects = mutableListOf<List<InkVector>>()
                // Start and end well beyond the tile so that the bands, which slant left by s over
                // the tile height, cover it edge to edge. From -64 to below 128 in steps of 16
                // gives 12 bands, each 8 wide.
                var x = -s
                while (x < s * 2) {
                    rects.add(listOf(
                        InkVector(x, 0.0), InkVector(x + 8, 0.0),
                        InkVector(x + 8 - s, s), InkVector(x - s, s)
                    ))
                    x += 16
                }
                out.add(PatternShape.Fill(rects, fill))
            }

            PaperPattern.dots -> {
                var y = 8.0
                while (y < s) {
                    // Rows alternate their starting x. Rows at y=8 and 40 put 4 dots at 8, 24, 40
                    // and 56, while rows at y=24 and 56 put 3 dots at 16, 32 and 48, for 14 dots
                    // in all.
                    var x = if ((y / 16).toInt() % 2 == 0) 8 else 16
                    while (x < s.toInt()) {
                        // Subtracting half the 7-unit size centers each oval on (x, y).
                        out.add(PatternShape.Oval(x - 3.5, y - 3.5, 7.0, 7.0, fill))
                        x += 16
                    }
                    y += 16
                }
            }

            PaperPattern.grid -> {
                val lines = mutableListOf<List<InkVector>>()
                var v = 0.0
                // Uses <= so that both edges are drawn: v=0, 16, 32, 48 and 64 give 5 vertical and
                // 5 horizontal lines.
                while (v <= s) {
                    lines.add(listOf(InkVector(v, 0.0), InkVector(v, s)))
                    lines.add(listOf(InkVector(0.0, v), InkVector(s, v)))
                    v += 16
                }
                out.add(PatternShape.Lines(lines, 1.5, fill))
            }

            PaperPattern.checks -> {
                for (y in 0 until s.toInt() step 16) {
                    for (x in 0 until s.toInt() step 16) {
                        // Fills a 16x16 cell when its column plus row index is even, which gives 8
                        // of the 16 cells.
                        if (((x / 16) + (y / 16)) % 2 == 0) {
                            out.add(PatternShape.Rect(x.toDouble(), y.toDouble(), 16.0, 16.0, fill))
                        }
                    }
                }
            }

            PaperPattern.gingham -> {
                // The bands are semi-transparent, so where a vertical band crosses a horizontal
                // one they overlap and appear denser.
                val f = withAlpha(fill, 0.55)
                for (y in 0 until s.toInt() step 16) {
                    // The loop value serves as the x of a vertical band and as the y of a
                    // horizontal band, which gives 4 of each, 8 wide.
                    out.add(PatternShape.Rect(y.toDouble(), 0.0, 8.0, s, f))
                    out.add(PatternShape.Rect(0.0, y.toDouble(), s, 8.0, f))
                }
            }

            PaperPattern.zigzag -> {
                val zigLines = mutableListOf<List<InkVector>>()
                var y = 8.0
                while (y < s) {
                    val pts = mutableListOf(InkVector(0.0, y))
                    var x = 8
                    while (x <= s.toInt()) {
                        // Odd multiples of 8 rise by 6. The row at y=8 therefore runs (0,8),
                        // (8,2), (16,8) and so on to x=64, for 9 points.
                        pts.add(InkVector(x.toDouble(), y + if ((x / 8) % 2 == 0) 0.0 else -6.0))
                        x += 8
                    }
                    zigLines.add(pts)
                    y += 16
                }
                out.add(PatternShape.Lines(zigLines, 3.0, fill))
            }

            PaperPattern.waves -> {
                val waveLines = mutableListOf<List<InkVector>>()
                var y = 8.0
                while (y < s) {
                    val pts = mutableListOf(InkVector(0.0, y))
                    var x = 0.0
                    while (x <= s) {
                        // The sine argument covers two full periods across the tile width, with
                        // amplitude 4. Points are sampled every 2 units.
                        pts.add(InkVector(x, y + sin(x / s * 4 * PI) * 4))
                        x += 2
                    }
                    waveLines.add(pts)
                    y += 16
                }
                out.add(PatternShape.Lines(waveLines, 3.0, fill))
            }

            PaperPattern.hearts, PaperPattern.stars -> {
                val shapes = mutableListOf<List<InkVector>>()
                var y = 16.0
                while (y < s) {
                    // The row index is 0 for y=16 and 1 for y=48. Row 0 places centers at x=16 and
                    // 48, and row 1 at x=32 and 64, so the last shape straddles the right edge.
                    val row = (y / 32).toInt()
                    var x = if (row % 2 == 0) 16 else 32
                    while (x < s.toInt() + 16) {
                        val center = InkVector(x.toDouble(), y)
                        shapes.add(if (pattern == PaperPattern.hearts) heartPoints(center, 14.0)
                                   else starPoints(center, 15.0))
                        x += 32
                    }
                    y += 32
                }
                out.add(PatternShape.Fill(shapes, fill))
            }

            PaperPattern.kraft -> {
                // The generator is built with a fixed seed on every call, so fiber placement does
                // not depend on earlier calls.
                val rng = LcgRandom(0xC0FFEEL)
                val fibers = mutableListOf<List<InkVector>>()
                repeat(220) {
                    // The modulus keeps each start point within the tile. Each fiber then runs 4
                    // units across and 1.5 down.
                    val ix = (rng.next() % 64).toDouble()
                    val iy = (rng.next() % 64).toDouble()
                    fibers.add(listOf(InkVector(ix, iy), InkVector(ix + 4, iy + 1.5)))
                }
                // An alpha of 0.18 becomes round(45.9)=46, which keeps the 220 fibers faint.
                out.add(PatternShape.Lines(fibers, 0.7, withAlpha(accent, 0.18)))
            }

            PaperPattern.washi -> {
                var y = 16.0
                while (y < s) {
                    val row = (y / 32).toInt()
                    var x = if (row % 2 == 0) 16 else 32
                    while (x < s.toInt() + 16) {
                        val center = InkVector(x.toDouble(), y)
                        for (i in 0 until 5) {
                            // Angles step by 72 degrees. Subtracting 4 centers each 8x8 oval on a
                            // point at radius 5 from the center, which forms a five-petal ring.
                            val angle = i / 5.0 * 2 * PI
                            out.add(PatternShape.Oval(
                                center.x + cos(angle) * 5 - 4,
                                center.y + sin(angle) * 5 - 4,
                                8.0, 8.0, fill
                            ))
                        }
                        // The smaller accent dot is appended after the petals, so it comes later
                        // in the list than the ring.
                        out.add(PatternShape.Oval(center.x - 2.5, center.y - 2.5, 5.0, 5.0, accent))
                        x += 32
                    }
                    y += 32
                }
            }
        }
        return out
    }

    // ── Bezier / shape helpers ────────────────────────────────────────────────

    private fun cubicBezier(
        p0: InkVector, p1: InkVector, p2: InkVector, p3: InkVector, steps: Int = 10
    ): List<InkVector> {
        val result = mutableListOf<InkVector>()
        // Starts at step 1, so p0 is left out and the last point is exactly p3. Outlines that
        // chain curves therefore do not repeat the shared joining point.
        for (step in 1..steps) {
            val t = step.toDouble() / steps
            val u = 1 - t
            val pt = p0 * (u * u * u) +
                     p1 * (3 * u * u * t) +
                     p2 * (3 * u * t * t) +
                     p3 * (t * t * t)
            result.add(pt)
        }
        return result
    }

    private fun arcPoints(
        center: InkVector, radius: Double, startAngle: Double, endAngle: Double, steps: Int = 10
    ): List<InkVector> {
        val pts = mutableListOf<InkVector>()
        for (i in 1..steps) {
            // As with the Bezier sampler, the start angle is skipped and the end angle is
            // included, giving steps points.
            val a = startAngle + (endAngle - startAngle) * i / steps
            pts.add(InkVector(center.x + cos(a) * radius, center.y + sin(a) * radius))
        }
        return pts
    }

    fun heartPoints(center: InkVector, size: Double): List<InkVector> {
        val top = InkVector(center.x, center.y + size * 0.45)
        val left = InkVector(center.x - size * 0.5, center.y - size * 0.10)
        // Begins at (cx, cy+0.45size) and curves to the left point. Two half-circle arcs of radius
        // 0.25size follow; for angles between PI and 2PI sine is negative, so the lobes bulge
        // toward smaller y. A mirrored curve then returns to the first point. With size 14, the
        // first point lies 6.3 units past the center.
        return listOf(top) +
            cubicBezier(top,
                InkVector(center.x - size * 0.2, center.y + size * 0.25),
                InkVector(center.x - size * 0.5, center.y + size * 0.10), left) +
            arcPoints(InkVector(center.x - size * 0.25, center.y - size * 0.12),
                size * 0.25, PI, 2 * PI) +
            arcPoints(InkVector(center.x + size * 0.25, center.y - size * 0.12),
                size * 0.25, PI, 2 * PI) +
            cubicBezier(InkVector(center.x + size * 0.5, center.y - size * 0.12),
                InkVector(center.x + size * 0.5, center.y + size * 0.10),
                InkVector(center.x + size * 0.2, center.y + size * 0.25), top)
    }

    fun starPoints(center: InkVector, size: Double): List<InkVector> {
        val pts = mutableListOf<InkVector>()
        for (i in 0 until 10) {
            val a = -PI / 2 + i / 10.0 * 2 * PI
            // Even indices are outer tips and odd indices are inner corners. With size 15 the
            // radii are 7.5 and about 3.26, and the first tip points toward smaller y because the
            // angle starts at -PI/2.
            val r = if (i % 2 == 0) size / 2 else size / 4.6
            pts.add(InkVector(center.x + cos(a) * r, center.y + sin(a) * r))
        }
        return pts
    }
}
