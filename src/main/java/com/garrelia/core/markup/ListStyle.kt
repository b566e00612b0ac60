/*
 * Names the list marker styles and parses one from its exact name, else null.
 */
package com.garrelia.core.markup

enum class ListStyle {
    bullet,
    dash,
    numbered,
    checklist;

    companion object {
        fun fromName(value: String?): ListStyle? = entries.find { it.name == value }
    }
}
