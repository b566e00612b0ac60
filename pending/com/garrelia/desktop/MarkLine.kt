package com.garrelia.desktop

import com.garrelia.core.markup.PageRect

/**
 * A marked line: where it sits and how many characters it covers.
 */
internal data class MarkLine(
    val rect: PageRect,
    val characters: Int
)
