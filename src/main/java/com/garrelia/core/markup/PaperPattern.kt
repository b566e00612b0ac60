package com.garrelia.core.markup

///
/// Paper pattern fills, looked up by name.
///
enum class PaperPattern {
    solid, stripes, dots, grid, checks, zigzag, hearts, stars, waves, gingham, kraft, washi;

    companion object {
        /**
         * Exact, case-sensitive match. A null or unknown name gives null.
         */
        fun fromName(name: String?): PaperPattern? = entries.firstOrNull { it.name == name }
    }
}
