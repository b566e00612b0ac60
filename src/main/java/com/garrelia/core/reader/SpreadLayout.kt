package com.garrelia.core.reader

/** How one page draws on screen: its aspect ratio and, for a two-page scan, where the spine sits. */
data class SpreadLayout(val aspect: Double, val spine: Double?) {

    val effectiveAspect: Double
        get() = SpreadDetector.confidenceScore(aspect, spine)

    enum class Side { left, right }

    /** Fits the page into the given box; without a spine the page shows on one side only, picked by [reversed]. */
    fun layoutOnSide(side: Side, width: Double, height: Double, reversed: Boolean): PictureFrame? {
        val s = spine
        // Share of the page width on the wider side of the spine; a spine at 0.3 gives 0.7.
        val coverage: Double = if (s != null) maxOf(s, 1 - s) else 1.0
        var h = height
        // Shrink the height when the needed width passes the box by over half a unit: aspect 1.4,
        // coverage 0.5 and width 600 give a height of about 857.
        if (h * aspect * coverage > width + 0.5) h = width / (aspect * coverage)
        val w = h * aspect
        val y = (height - h) / 2
        if (s == null) {
            // Without a spine the page goes right, or left when reversed.
            val belongsHere = (side == Side.right) != reversed
            if (!belongsHere) return null
            return PictureFrame(((width - w) / 2).toFloat(), y.toFloat(), w.toFloat(), h.toFloat())
        }
        // Puts the spine on the box's right edge for the left side, and at x = 0 for the right
        // side.
        val x = if (side == Side.left) width - s * w else -s * w
        return PictureFrame(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat())
    }

    fun layoutSpread(width: Double, height: Double, reversed: Boolean): PictureFrame? {
        val half = width / 2
        if (spine != null) return layoutOnSide(Side.left, half, height, reversed)
        val rightPart = layoutOnSide(Side.right, half, height, reversed)
        if (rightPart != null) return PictureFrame((rightPart.left + half).toFloat(), rightPart.top, rightPart.width, rightPart.height)

        return layoutOnSide(Side.left, half, height, reversed)
    }

    companion object {
        /** Builds a page's layout from the known aspect ratios and page shapes, falling back to an aspect of 1.4. */
        fun create(
            page: Int,
            aspectRatios: Map<Int, Double>,
            shapes: Map<Int, SpreadDetector.PageShape> = emptyMap(),
        ): SpreadLayout {
            val aspect = PictureLayout.interpolateValue(page, aspectRatios) ?: 1.4
            val pageShape = shapes[page]
            // Wide pages with no known shape get a centred spine.
            val shape = if (pageShape != null) pageShape.spine
                else if (SpreadDetector.isWideAspect(aspect)) 0.5 else null
            return SpreadLayout(aspect, shape)
        }
    }
}
