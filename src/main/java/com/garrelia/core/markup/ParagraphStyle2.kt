package com.garrelia.core.markup

/** A change applied to paragraph state. */
sealed interface ParagraphStyle2 {
    data class Align(val alignment: TextAlignment) : ParagraphStyle2
    /**
     * A null list style is carried as is.
     */
    data class List(val list: ListStyle?) : ParagraphStyle2
    data class Indent(val steps: Int) : ParagraphStyle2
    data class Check(val on: Boolean) : ParagraphStyle2
}
