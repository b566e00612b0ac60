/*
 * Three vertical alignments, each with a label looked up through Localizer on every read; fromName
 * maps an exact constant name back and returns null otherwise.
 */
package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer

/** Vertical alignment option with a localized label. */
enum class VerticalAlignment {
    top,
    middle,
    bottom,
    ;

    val label: String
        get() =
            when (this) {
                top -> Localizer.localize("Top")
                middle -> Localizer.localize("Middle")
                bottom -> Localizer.localize("Bottom")
            }

    companion object {
        fun fromName(name: String?): VerticalAlignment? = entries.find { it.name == name }
    }
}
