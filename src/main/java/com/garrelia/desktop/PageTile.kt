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

/** A decoded part of an image, placed by its edges on the page it was cut from. */
typealias ImageRegion = PageTile
