package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap

/** A decoded [bitmap] together with the [region] of the image it belongs to and a [scale]. */
class BitmapFrame(val bitmap: ImageBitmap?, val region: ImageRegion?, val scale: Float)
