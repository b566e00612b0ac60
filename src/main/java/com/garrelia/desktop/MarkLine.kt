package com.garrelia.desktop

import com.garrelia.core.markup.PageRect

/**
 * A marked line: where it sits and how many characters it covers.
 */
data class MarkLine(
    val rect: PageRect,
    val characters: Int
)

/** A marked line of text, as the highlight finders name it. */
typealias TextMarkLine = MarkLine
