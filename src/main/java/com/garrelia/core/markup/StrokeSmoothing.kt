package com.garrelia.core.markup

/** Clean-ups applied to a finished stroke's samples. */
object StrokeSmoothing {

    /** A straight line from the first sample to the last, resampled, each end keeping its own data. */
    fun straighten(points: List<InkPoint>): List<InkPoint> =
        if (points.size < 2) points else Renderer.resample(listOf(points.first(), points.last()))

    /**
     * Damps hand tremor: each sample moves toward the smoothed path so far, by [amount] (0 leaves
     * the stroke as drawn, values near 1 smooth it strongly). The first and last samples stay
     * where they were drawn, so the stroke still starts and ends under the pen.
     */
    fun stabilize(points: List<InkPoint>, amount: Double): List<InkPoint> {
        val keep = amount.coerceIn(0.0, 0.95)
        if (points.size < 3 || keep <= 0.0) return points
        val out = ArrayList<InkPoint>(points.size)
        out += points.first()
        var x = points.first().x
        var y = points.first().y
        for (p in points.subList(1, points.size - 1)) {
            x = x * keep + p.x * (1 - keep)
            y = y * keep + p.y * (1 - keep)
            out += p.copy(x = x, y = y)
        }
        out += points.last()
        return out
    }
}
