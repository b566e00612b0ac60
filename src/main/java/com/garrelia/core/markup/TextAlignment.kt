/*
 * Names paragraph alignments, gives each a localized label, and parses one by exact name,
 * returning null for unknown or null input.
 */
package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer

enum class TextAlignment {
    leading,
    center,
    trailing,
    justified;

    /**
     * Calls the localizer on every call rather than keeping the label.
     */
    fun label(): String = when (this) {
        center -> Localizer.localize("Centre")
        leading -> Localizer.localize("Left")
        trailing -> Localizer.localize("Right")
        justified -> Localizer.localize("Justified")
    }

    companion object {
        fun fromName(value: String?): TextAlignment? = entries.find { it.name == value }
    }
}
