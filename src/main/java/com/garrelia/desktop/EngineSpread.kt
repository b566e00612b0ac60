package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap

/** What the reading engine is showing, one page or a pair, for a page turn to draw from. */
internal data class EngineSpread(
    val main: ImageBitmap?,
    val second: ImageBitmap?,
    val pairs: Boolean,
    val firstOnRight: Boolean,
    val secondShown: Boolean,
)
