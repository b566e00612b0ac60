package com.garrelia.core.reader

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Geometry for the realistic page-curl animation: builds a mesh for the turning paper where the
 * turned side folds into a cylindrical bend, with the front and back of the page
 * tessellated separately so each side can be shaded and textured independently.
 */
class PageCurlMesh(
    private val columns: Int = 28,
    private val rows: Int = 40
) {
    /** A drawable curl mesh: vertex buffers plus the two front/back index buffers and the shadow. */
    class CurlMesh(
        val positions: FloatArray,
        val texs: FloatArray,
        val backTexs: FloatArray?,
        val colors: IntArray,
        val front: ShortArray,
        val back: ShortArray,
        val shadowFrom: FloatArray,
        val shadowTo: FloatArray,
        val shadowAlpha: Int
    )

    private class Triangle(
        val v0: Int,
        val v1: Int,
        val v2: Int,
        val depth: Float,
        val back: Boolean
    )

    private class DepthComparator : Comparator<Triangle> {
        override fun compare(o1: Triangle, o2: Triangle): Int = o1.depth.compareTo(o2.depth)
    }

    private fun buildIndices(
        side: Int,
        depth: FloatArray,
        back: BooleanArray
    ): Pair<ShortArray, ShortArray> {
        // Two triangles per grid cell.
        val list = ArrayList<Triangle>(side * rows * 2)
        for (j in 0 until rows) {
            for (i in 0 until side) {
                // Vertices are laid out row by row, side + 1 per row: a is the cell's top-left, b
                // top-right, c bottom-left, d bottom-right.
                val a = j * (side + 1) + i
                val b = a + 1
                val c = a + side + 1
                val d = c + 1
                list.add(
                    Triangle(a, b, c, (depth[a] + depth[b] + depth[c]) / 3f,
                        back[a] && back[b] && back[c])
                )
                list.add(
                    Triangle(b, d, c, (depth[b] + depth[d] + depth[c]) / 3f,
                        back[b] && back[d] && back[c])
                )
            }
        }
        // Ascending depth puts the highest layers last, so they are drawn over the flat page. The
        // sort is stable, so equal depths keep grid order.
        if (list.size > 1) list.sortWith(DepthComparator())
        val nFront = list.count { !it.back }
        val nBack = list.count { it.back }
        val frontIdx = ShortArray(nFront * 3)
        val backIdx = ShortArray(nBack * 3)
        var fI = 0
        var bI = 0
        for (tr in list) {
            if (tr.back) {
                // Indices are narrowed to Short, so (side + 1) * (rows + 1) must stay at or below
                // 32767. The defaults give 29 * 41 = 1189.
                backIdx[bI++] = tr.v0.toShort()
                backIdx[bI++] = tr.v1.toShort()
                backIdx[bI++] = tr.v2.toShort()
            } else {
                frontIdx[fI++] = tr.v0.toShort()
                frontIdx[fI++] = tr.v1.toShort()
                frontIdx[fI++] = tr.v2.toShort()
            }
        }
        return frontIdx to backIdx
    }

    /**
     * Clamps to 0..1 and writes an opaque gray, e.g. 0.5 gives 127, which is 0xFF7F7F7F.
     */
    private fun grayToArgb(g: Float): Int {
        val v = (g.coerceIn(0f, 1f) * 255f).toInt()
        return (0xFF shl 24) or (v shl 16) or (v shl 8) or v
    }

    /**
     * @param width view width (px), @param height view height (px),
     * @param progress turn offset (px), @param angle line direction (rad),
     * @param radius bend radius (px),
     * @param mirrored mirrors the bend axis horizontally.
     */
    fun buildPageCurl(
        width: Float,
        height: Float,
        progress: Float,
        angle: Float,
        radius: Float,
        mirrored: Boolean
    ): CurlMesh {
        val t = progress
        // Example: width 1000, progress 0 and radius 50 give (1000 - 157.08) / 2 ≈ 421.5.
        // isPastEdge uses the same formula, so keep the two in step.
        val fp = (t + width - PI.toFloat() * radius) / 2f

        // Direction from the bend-axis origin toward the free side.
        val ca = cos(angle.toDouble()).toFloat()
        val sa = sin(angle.toDouble()).toFloat()
        val ux = if (mirrored) -ca else ca
        val uy = sa
        // Bend-axis origin, mirrored horizontally when requested.
        val originX = if (mirrored) (width - fp) else fp
        val originY = height / 2

        // columns and rows must be positive, or the grid divisions below yield NaN.
        val totalVertices = (columns + 1) * (rows + 1)
        val positions = FloatArray(totalVertices * 2)
        val texs = FloatArray(totalVertices * 2)
        val colors = IntArray(totalVertices)
        val depth = FloatArray(totalVertices)
        val back = BooleanArray(totalVertices)

        for (j in 0..rows) {
            for (i in 0..columns) {
                val idx = j * (columns + 1) + i
                val x0 = width * i / columns
                val y0 = height * j / rows
                // Texture coordinates are the undeformed pixel position, so the image stays fixed
                // to the paper while it bends.
                texs[idx * 2] = x0
                texs[idx * 2 + 1] = y0

                // Signed distance of the vertex along u from the axis origin. Zero or below stays
                // flat on the page.
                val dist = (x0 - originX) * ux + (y0 - originY) * uy
                val newSigned: Float
                val z: Float
                var isBack = false
                var zShade = 1f

                when {
                    dist <= 0f -> { newSigned = dist; z = 0f }
                    // Arc length dist is wrapped onto a cylinder, with phi = dist / radius in
                    // radians.
                    dist < PI * radius -> {
                        val phi = dist / radius
                        newSigned = radius * sin(phi.toDouble()).toFloat()
                        z = radius * (1f - cos(phi.toDouble()).toFloat())
                        // Past a quarter turn the paper faces away from the viewer.
                        isBack = phi > PI / 2
                        // The front darkens to 0.68 at phi = π/2, and the back ranges from 0.82 to
                        // 1.
                        zShade = if (isBack) 0.82f + 0.18f * abs(cos(phi.toDouble()).toFloat())
                                 else 1f - 0.32f * sin(phi.toDouble()).toFloat()
                    }
                    else -> {
                        // Past half a turn the paper lies flat again, upside down at height 2r and
                        // running back toward the origin. At dist = π·r both branches give 0, so
                        // the fold is continuous.
                        newSigned = -(dist - PI.toFloat() * radius)
                        z = (2f * radius)
                        isBack = true
                    }
                }

                // Only the component along u changes, and the perpendicular position is kept.
                val dPerp = dist - newSigned
                positions[idx * 2] = x0 - ux * dPerp
                positions[idx * 2 + 1] = y0 - uy * dPerp
                depth[idx] = z
                back[idx] = isBack
                colors[idx] = grayToArgb(zShade)
            }
        }
        val (frontIdx, backIdx) = buildIndices(columns, depth, back)

        // The shadow starts at the curl axis, one radius past the bend-axis origin.
        val tipX = originX + ux * radius
        val tipY = originY + uy * radius

        return CurlMesh(
            positions = positions, texs = texs, backTexs = null, colors = colors,
            front = frontIdx, back = backIdx,
            shadowFrom = floatArrayOf(tipX, tipY),
            shadowTo = floatArrayOf(tipX + ux * (radius * 1.4f), tipY + uy * (radius * 1.4f)),
            shadowAlpha = 90
        )
    }

    /**
     * The curl for one half of the page, measured outward from the centre line. [progress] is
     * clamped to 0..1; as it grows, the bend radius and the axis offset shrink and the shadow fades.
     * [backBottom] places the half to the right of the centre line, false to the left.
     * [CurlMesh.backTexs] holds the horizontally mirrored texture coordinates.
     */
    fun buildCornerCurl(
        width: Float,
        height: Float,
        progress: Float,
        angle: Float,
        radius: Float,
        backBottom: Boolean
    ): CurlMesh {
        val halfW = width / 2
        val p = progress.coerceIn(0f, 1f)
        val span = halfW
        // Effective bend radius and axis offset, both shrinking as the turn completes.
        val r = radius * (1 - p) + 0.5f
        // Example: halfW 500, p 0.5 and r 20.5 give 250 - 16.1 ≈ 233.9.
        val fp = span * (1 - p) - PI.toFloat() * r * (1 - p) * 0.5f
        val ca = cos(angle.toDouble()).toFloat()
        val sa = sin(angle.toDouble()).toFloat()
        val originY = height / 2

        // Integer division: columns must be at least 2, or quadCols is 0 and the grid divisions
        // yield NaN.
        val quadCols = columns / 2
        val totalVertices = (quadCols + 1) * (rows + 1)
        val positions = FloatArray(totalVertices * 2)
        val texs = FloatArray(totalVertices * 2)
        val backTexs = FloatArray(totalVertices * 2)
        val colors = IntArray(totalVertices)
        val depth = FloatArray(totalVertices)
        val back = BooleanArray(totalVertices)

        for (j in 0..rows) {
            for (i in 0..quadCols) {
                val idx = j * (quadCols + 1) + i
                // Runs from 0 to halfW.
                val x0 = span * i / quadCols // distance from the centre line
                val y0 = height * j / rows
                // Screen x on the chosen side of the centre line.
                val sx = if (backBottom) halfW + x0 else halfW - x0
                texs[idx * 2] = sx
                texs[idx * 2 + 1] = y0
                // Mirrors about the full width, e.g. width 1000 and sx 700 give 300.
                backTexs[idx * 2] = width - sx
                backTexs[idx * 2 + 1] = y0

                // The bend is computed in half-local coordinates. Mirroring to screen x happens
                // only when positions are written.
                val dist = (x0 - fp) * ca + (y0 - originY) * sa
                val newSigned: Float
                val z: Float
                var isBack = false
                var zShade = 1f

                when {
                    dist <= 0f -> { newSigned = dist; z = 0f }
                    dist < PI * r -> {
                        val phi = dist / r
                        newSigned = r * sin(phi.toDouble()).toFloat()
                        z = r * (1f - cos(phi.toDouble()).toFloat())
                        isBack = phi > PI / 2
                        zShade = if (isBack) 0.85f + 0.15f * abs(cos(phi.toDouble()).toFloat())
                                 else 1f - 0.3f * sin(phi.toDouble()).toFloat()
                    }
                    else -> {
                        newSigned = -(dist - PI.toFloat() * r)
                        z = (2f * r)
                        isBack = true
                    }
                }

                val dPerp = dist - newSigned
                val px = x0 - ca * dPerp
                val py = y0 - sa * dPerp
                // The same side mapping as sx, so the left half folds toward the left.
                positions[idx * 2] = if (backBottom) halfW + px else halfW - px
                positions[idx * 2 + 1] = py
                depth[idx] = z
                back[idx] = isBack
                colors[idx] = grayToArgb(zShade)
            }
        }
        val (frontIdx, backIdx) = buildIndices(quadCols, depth, back)

        // The curl axis, one effective radius past the axis offset, on the chosen side.
        val axis = fp + r
        val tipX = if (backBottom) halfW + axis else halfW - axis
        val shadowLen = radius * 1.4f
        // Flips the shadow's x direction for the left half.
        val sign = if (backBottom) 1 else -1

        return CurlMesh(
            positions = positions, texs = texs, backTexs = backTexs, colors = colors,
            front = frontIdx, back = backIdx,
            shadowFrom = floatArrayOf(tipX, originY),
            shadowTo = floatArrayOf(tipX + sign * ca * shadowLen, originY + sa * shadowLen),
            shadowAlpha = (90 * (1 - p)).toInt() + 20
        )
    }

    companion object {
        /**
         * Example: width 1080 and density 3 give max(75.6, 66) = 75.6. On narrow views this and
         * maxRadius both equal 22 * density.
         */
        fun minRadius(width: Float, density: Float): Float = maxOf(width * 0.07f, 22f * density)
        fun maxRadius(width: Float, density: Float): Float = maxOf(width * 0.12f, 22f * density)

        /** Whether the bend axis has reached [width]. */
        fun isPastEdge(width: Float, progress: Float, radius: Float): Boolean {
            // Equivalent to progress >= width + π·radius, e.g. at least 1157.1 for width 1000 and
            // radius 50.
            val g = (progress + width - PI.toFloat() * radius) / 2f
            return g >= width
        }

        /** The turn offset for the fraction [dFromLeft] of the width, mirrored when [mirrored]. */
        fun mirrorOffset(width: Float, dFromLeft: Float, mirrored: Boolean): Float =
            if (mirrored) width - 2f * width * dFromLeft else -width + 2f * width * dFromLeft
    }
}
