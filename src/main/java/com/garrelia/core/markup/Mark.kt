package com.garrelia.core.markup

/** A persisted mark wrapped by its kind, exposing the mark's z. */
sealed interface Mark {
    /**
     * Exhaustive over the sealed kinds, so a new kind of mark will not compile until it gets a
     * branch here.
     */
    val z: Double? get() = when (this) {
        is Stroke -> mark.z
        is Shape -> mark.z
        is Box -> mark.z
        is Image -> mark.z
    }

    /** Wraps a [StrokeMark]. */
    data class Stroke(val mark: StrokeMark) : Mark

    /** Wraps a [ShapeMark]. */
    data class Shape(val mark: ShapeMark) : Mark

    /** Wraps a [BoxMark]. */
    data class Box(val mark: BoxMark) : Mark

    /** Wraps an [ImageMark]. */
    data class Image(val mark: ImageMark) : Mark
}
