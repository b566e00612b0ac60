/*
 * Lists the shapes offered for insertion, gives each a localized display label, and resolves a
 * stored name string back to a preset.
 */
package com.garrelia.core.markup

import com.garrelia.core.localization.localized

/**
 * Shapes the user can pick for insertion; [auto] lets the user draw a shape freehand.
 */
enum class ShapePreset {
    auto,
    line,
    arrow,
    doubleArrow,
    rectangle,
    roundedRectangle,
    ellipse,
    circle,
    triangle,
    rightTriangle,
    diamond,
    pentagon,
    hexagon,
    star,
    parallelogram,
    trapezoid,
    arrowRight,
    cross,
    heart;

    /**
     * This is a getter, so the label is rebuilt and localized on every access.
     */
    val label: String
        get() = when (this) {
            auto -> "Auto (Draw a Shape)"
            line -> "Line"
            arrow -> "Arrow"
            doubleArrow -> "Double Arrow"
            rectangle -> "Rectangle"
            roundedRectangle -> "Rounded Rectangle"
            ellipse -> "Ellipse"
            circle -> "Circle"
            triangle -> "Triangle"
            rightTriangle -> "Right Triangle"
            diamond -> "Diamond"
            pentagon -> "Pentagon"
            hexagon -> "Hexagon"
            star -> "Star"
            parallelogram -> "Parallelogram"
            trapezoid -> "Trapezoid"
            arrowRight -> "Block Arrow"
            cross -> "Cross"
            heart -> "Heart"
        }.localized()

    companion object {
        // Matches the exact constant name, so matching is case-sensitive; null or unknown names
        // return null.
        fun fromName(name: String?): ShapePreset? = entries.firstOrNull { it.name == name }
    }
}
