/*
 * Lists the four corners a reader panel can sit in, each with a display label, and tells which
 * side each lies on.
 */
package com.garrelia.core.reader

import kotlinx.serialization.Serializable

/** Corner placement for a reader panel. */
@Serializable
enum class ReaderPanelCorner(val label: String) {
    topRight("Top Right"),
    topLeft("Top Left"),
    bottomRight("Bottom Right"),
    bottomLeft("Bottom Left");

    /**
     * Exactly one of isRight and isLeft is true for each corner.
     */
    val isRight: Boolean get() = this == topRight || this == bottomRight
    val isLeft: Boolean get() = this == topLeft || this == bottomLeft
}
