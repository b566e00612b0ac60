/*
 * Names the two positioning modes and parses one by exact name, else null.
 */
package com.garrelia.core.markup

enum class Positioning {
    text,
    sticky;

    companion object {
        fun fromName(value: String?): Positioning? = entries.find { it.name == value }
    }
}
