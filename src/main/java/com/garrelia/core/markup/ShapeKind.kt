/*
 * Lists shape variants.
 */
package com.garrelia.core.markup

/** A shape's variant. */
enum class ShapeKind {
    line,
    polyline,
    curve,
    polygon,
    ellipse;
    /**
     * Exact name match; unknown or null names return null.
     */
    companion object { fun fromName(n: String?): ShapeKind? = entries.firstOrNull { it.name == n } }
}
