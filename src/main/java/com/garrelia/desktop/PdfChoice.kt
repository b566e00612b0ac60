package com.garrelia.desktop

import androidx.compose.ui.geometry.Offset

/** A text range chosen on a page, and the point it was chosen at, if any. */
data class PdfChoice(
    val page: Int,
    val range: IntRange,
    val at: Offset?,
)
