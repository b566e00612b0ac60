/*
 * Serializable theme-picture setting; fields absent when decoding fall back to shown and opacity
 * 0.35.
 */
package com.garrelia.desktop

import kotlinx.serialization.Serializable

@Serializable
data class ThemePictureChoice(val shown: Boolean = true, val opacity: Double = 0.35)
