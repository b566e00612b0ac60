/*
 * Three stroke modes; fromName returns null unless the name matches exactly, case included.
 */
package com.garrelia.core.markup

enum class StrokeMode {
    precision,
    standard,
    stroke,
    ;

    companion object {
        fun fromName(name: String?): StrokeMode? = entries.find { it.name == name }
    }
}
