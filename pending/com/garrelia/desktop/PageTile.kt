package com.garrelia.desktop

import org.jetbrains.skia.Image

/**
 * An image with its bounds as edges; width is right minus left.
 */
class PageTile(
    val image: Image,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
