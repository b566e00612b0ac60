package com.garrelia.core.reader

import com.garrelia.core.markup.PageRect
import kotlinx.serialization.Serializable

/// One word's box on a page paired with its character offset and length.
@Serializable
public data class PageWordBox(
    val offset: Int,
    val length: Int,
    private val x: Double,
    private val y: Double,
    private val width: Double,
    private val height: Double,
) {
    /**
     * Turns origin plus size into corners: x 10 with width 5 gives right edge 15.
     */
    public fun toRect(): PageRect =
        PageRect(x, y, x + width, y + height)

}
