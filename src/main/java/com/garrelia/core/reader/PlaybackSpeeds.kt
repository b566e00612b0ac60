/*
 * Lists the offered playback speeds and formats one as a locale-aware number followed by ×.
 */
package com.garrelia.core.reader

import java.text.NumberFormat
import java.util.Locale

/** The offered playback speeds and their display format. */
object PlaybackSpeeds {
    val speeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f)

    fun formatSpeed(value: Float, locale: Locale = Locale.getDefault()): String {
        val fmt = NumberFormat.getNumberInstance(locale)
        // Zero to two fraction digits, so in English 1.0f shows as 1× and 1.25f as 1.25×.
        fmt.minimumFractionDigits = 0
        fmt.maximumFractionDigits = 2
        return fmt.format(value.toDouble()) + "×"
    }
}
