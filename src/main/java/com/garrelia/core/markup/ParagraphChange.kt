/*
 * Four kinds of paragraph edit (alignment, list style, indent steps, check state) as one sealed
 * type, so a `when` over them can be exhaustive.
 */
package com.garrelia.core.markup

/** A change applied to paragraph state. */
sealed interface ParagraphChange {
    data class Align(val alignment: TextAlignment) : ParagraphChange
    data class List(val list: ListStyle?) : ParagraphChange
    data class Indent(val steps: Int) : ParagraphChange
    data class Check(val on: Boolean) : ParagraphChange
}
