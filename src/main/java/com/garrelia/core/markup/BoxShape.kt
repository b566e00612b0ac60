/*
 * Lists the background shapes a layer can take. For each shape it gives a localized display name,
 * whether a border stroke can be drawn, and four inset values. fromName turns a stored name back
 * into an entry.
 */
package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer

/** A layer's background shape. */
public enum class BoxShape() {
    /**
     * fromName matches these exact names, so renaming an entry changes which stored strings it
     * accepts.
     */
    none, rectangle, rounded, capsule, oval,
    speech, thought, cloud,
    sticky, banner, hexagon, diamond, burst,
    arrow, brackets;

    /**
     * The label is looked up through Localizer on every access and is not cached.
     */
    public val label: String get() = when (this) {
        none -> Localizer.localize("Words Only")
        rectangle -> Localizer.localize("Rectangle")
        rounded -> Localizer.localize("Rounded Rectangle")
        capsule -> Localizer.localize("Capsule")
        oval -> Localizer.localize("Oval")
        speech -> Localizer.localize("Speech Bubble")
        thought -> Localizer.localize("Thought Bubble")
        cloud -> Localizer.localize("Cloud")
        sticky -> Localizer.localize("Sticky Note")
        banner -> Localizer.localize("Banner")
        hexagon -> Localizer.localize("Hexagon")
        diamond -> Localizer.localize("Diamond")
        burst -> Localizer.localize("Starburst")
        arrow -> Localizer.localize("Arrow")
        brackets -> Localizer.localize("Brackets")
    }

    /** Whether a border stroke can be drawn for this shape. */
    public val hasBorder: Boolean get() = this != none && this != brackets

    /**
     * The values are in left, top, right, bottom order. Most shapes are symmetric, but speech
     * (0.28) and thought (0.36) have a larger bottom than top, and arrow has a larger right (0.28)
     * than left (0.05).
     */
    public val insets: Insets get() = when (this) {
        none, rectangle, rounded, brackets -> Insets(0.05, 0.08, 0.05, 0.08)
        capsule -> Insets(0.12, 0.08, 0.12, 0.08)
        oval, cloud -> Insets(0.15, 0.17, 0.15, 0.17)
        speech -> Insets(0.06, 0.06, 0.06, 0.28)
        thought -> Insets(0.15, 0.13, 0.15, 0.36)
        sticky -> Insets(0.06, 0.08, 0.1, 0.14)
        banner -> Insets(0.12, 0.08, 0.12, 0.08)
        hexagon -> Insets(0.18, 0.1, 0.18, 0.1)
        diamond -> Insets(0.25, 0.25, 0.25, 0.25)
        burst -> Insets(0.2, 0.22, 0.2, 0.22)
        arrow -> Insets(0.05, 0.2, 0.28, 0.2)
    }

    public data class Insets(
        public val left: Double,
        public val top: Double,
        public val right: Double,
        public val bottom: Double,
    )

    public companion object {
        /**
         * The match is case-sensitive: "oval" gives oval, while "Oval", an unknown string or null
         * gives null.
         */
        public fun fromName(value: String?): BoxShape? =
            entries.firstOrNull { it.name == value }
    }
}
