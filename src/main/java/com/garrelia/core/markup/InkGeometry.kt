package com.garrelia.core.markup

/** The drawable form of ink: outline polygons, and the grain dots pencil strokes are textured with. */
object InkGeometry {

    /** A closed polygon in page units, filled at [alpha] (0–1) of the stroke colour. */
    data class Polygon(val points: List<InkVector>, val alpha: Double = 1.0)

    /** The filled outline of a stroke: one polygon, or several at differing alphas for pencil. */
    data class Outline(val polygons: List<Polygon>)

    /** One dot of the pencil grain tile (96 units square): top-left corner, diameter, alpha. */
    data class GrainDot(val x: Double, val y: Double, val size: Double, val alpha: Double) {
        companion object {
            private const val TILE = 96.0

            /** 260 dots spread over the tile by a fixed seed, so the grain is the same every run. */
            private val dots: List<GrainDot> by lazy {
                val rng = LcgRandom(0x9E3779B97F4A7C15uL.toLong())
                fun unit() = rng.next() / 2147483648.0
                List(260) {
                    GrainDot(
                        x = unit() * TILE,
                        y = unit() * TILE,
                        size = 0.8 + unit() * 2.4,
                        alpha = 0.12 + unit() * 0.38,
                    )
                }
            }

            fun all(): List<GrainDot> = dots
        }
    }
}
