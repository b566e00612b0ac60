package com.garrelia.core.markup

/** A single stylus sample: position and time plus optional signal fields. */
data class InkPoint(
    val x: Double,
    val y: Double,
    val t: Double = 0.0,
    val size: Double? = null,
    val force: Double? = null,
    val azimuth: Double? = null,
    val altitude: Double? = null,
    val opacity: Double? = null,
    val roll: Double? = null,
)
