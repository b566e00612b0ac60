package com.garrelia.core.reader

/**
 * Colors the reader renders with, and whether they form a dark palette.
 */
data class ReaderPalette(
    val background: RGBColor,
    val text: RGBColor,
    val secondaryText: RGBColor,
    val separator: RGBColor,
    val accent: RGBColor,
    val isDark: Boolean,
)
