package com.garrelia.core.markup

/** Brush category of a [PenType]. */
enum class BrushType {
    pen,
    pencil,
    highlighter,
    tape,
    ;

    companion object {
        /**
         * Case-sensitive lookup by constant name; a null or unknown name returns null.
         */
        fun fromName(name: String?): BrushType? = entries.find { it.name == name }
    }
}
