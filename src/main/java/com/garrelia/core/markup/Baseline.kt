/*
 * Names the vertical text positions and parses one from its exact, case-sensitive name, else null.
 */
package com.garrelia.core.markup

enum class Baseline {
    normal,
    superscript,
    subscript;

    companion object {
        fun fromName(value: String?): Baseline? = entries.find { it.name == value }
    }
}
