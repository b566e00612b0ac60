package com.garrelia.core.markup

///
/// Outline line styles, looked up by name.
///
enum class LineStyle {
    solid, dashed, dotted,

    /** A double outline. */
    e;

    companion object {
        /**
         * Exact, case-sensitive match. A null or unknown name gives null.
         */
        fun fromName(name: String?): LineStyle? = entries.firstOrNull { it.name == name }
    }
}
