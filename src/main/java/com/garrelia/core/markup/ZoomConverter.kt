package com.garrelia.core.markup

import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.roundHalfUp
import kotlin.math.max

/**
 * Converts between zoom percentages and sheet scales.
 */
object ZoomConverter {
    /**
     * The lower bound -90 is where 1 + zoom / 100 reaches the 0.1 floor in zoomToScale, so lower
     * zooms would give the same scale.
     */
    private val zoomRange = -90..300

    /** Size scale of the default gray style, used as the reference. */
    private val referenceWidth: Double
        get() = NoteStyle(NoteColor.gray).sizeScale

    /** Sheet scale for a zoom percentage. */
    fun zoomToScale(zoom: Int): Double = 22.0 * max(1.0 + zoom / 100.0, 0.1) / referenceWidth / 1000.0 * 595

    /** Zoom percentage for a sheet scale, rounded half up. */
    fun scaleToZoom(scale: Double): Int = roundHalfUp(((scale / 595) * 1000.0 * referenceWidth / 22.0 - 1) * 100).toInt()

    /**
     * Steps the rounded scale of [zoom] by [delta] and returns the resulting zoom, clamped
     * to the allowed range, together with its exact scale.
     */
    fun stepZoom(
        zoom: Int,
        delta: Int,
    ): Pair<Int, Double> {
        // Rounding to a whole scale first means each step moves between whole scale values instead
        // of carrying fractions forward.
        val currentBasePoint = roundHalfUp(zoomToScale(zoom))
        val nextZoom = scaleToZoom(currentBasePoint + delta).coerceIn(zoomRange.first, zoomRange.last)
        // The scale is recomputed from the clamped zoom, so it matches the returned zoom even when
        // clamping applied.
        return nextZoom to zoomToScale(nextZoom)
    }
}
