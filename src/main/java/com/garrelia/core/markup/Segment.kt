package com.garrelia.core.markup

/** A piece of markup content: text or a checkbox. */
sealed interface Segment {
    /** A piece of text. */
    data class Text(val text: String) : Segment

    /** A checkbox with its state. */
    data class Check(val checked: Boolean) : Segment
}
