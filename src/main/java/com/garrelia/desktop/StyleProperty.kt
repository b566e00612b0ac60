/*
 * Declares a fixed set of nine named style properties as enum constants.
 */
package com.garrelia.desktop

/**
 * Constant names are lowercase, so name and valueOf use exactly these spellings.
 */
internal enum class StyleProperty { font, size, colour, highlight, align, list, box, spacing, styling }
