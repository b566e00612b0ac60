package com.garrelia.desktop

/** A seek bar's current position together with its label and navigation callbacks. */
class SeekBarModel(
    val fraction: Float,
    val textAt: (Float) -> String?,
    val seek: (Float) -> Unit,
    val chapterStep: (Int) -> Unit,
)
