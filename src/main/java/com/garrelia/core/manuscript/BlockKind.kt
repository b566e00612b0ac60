package com.garrelia.core.manuscript

/**
 * A block's kind as given by the paragraph tag of a [ManuscriptMark].
 */
sealed interface BlockKind {
    /** A plain body paragraph; also what unknown tags parse to. */
    data object Body : BlockKind

    /** A section heading, level 1 or 2. */
    data class Heading(val level: Int) : BlockKind

    /** A list item at [level], bulleted or numbered. */
    data class ListItem(val kind: Manuscript.ListKind, val level: Int) : BlockKind

    /** A picture. */
    data object Picture : BlockKind

    /** The paragraph tag for this kind. */
    fun toTag(): String = when (this) {
        is Body -> "body"
        is Heading -> "h$level"
        is ListItem -> (if (kind == Manuscript.ListKind.bulleted) "ul" else "ol") + level
        is Picture -> "picture"
    }

    /**
     * toTag output parses back to the same kind for headings at level 1 or 2 and for any list
     * level, e.g. "ol2" gives numbered at level 2.
     */
    companion object {
        /** Parses a paragraph tag; null and unknown tags give [Body]. */
        fun parse(s: String?): BlockKind {
            // Handling null here keeps a missing tag from reaching the string calls below.
            if (s == null) return Body
            // The level follows the two-letter list prefix ("ul1" -> 1), else the
            // first letter; a missing or unreadable level is 0.
            val level = s.drop(2).toIntOrNull() ?: s.drop(1).toIntOrNull() ?: 0
            // Only the first two characters pick the kind. "h3" is not matched and gives Body, and
            // so does any other unknown tag.
            return when (s.take(2)) {
                "h1", "h2" -> Heading(if (s == "h2") 2 else 1)
                "ol" -> ListItem(Manuscript.ListKind.numbered, level)
                "ul" -> ListItem(Manuscript.ListKind.bulleted, level)
                else -> if (s == "picture") Picture else Body
            }
        }
    }
}
