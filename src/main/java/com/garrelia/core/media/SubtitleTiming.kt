package com.garrelia.core.media

import com.garrelia.core.localization.Localizer

/**
 * Human wording and clamping for the subtitle-timing delay controls. The offset
 * is stored in seconds (positive = delayed) and shown in milliseconds.
 */
object SubtitleTiming {
    /** Allowed offset range, seconds. */
    val OFFSET_RANGE = -10.0..10.0

    /** Nudge button step sizes, seconds. */
    val OFFSET_STEPS = listOf(-1.0, -0.1, -0.05, 0.05, 0.1, 1.0)

    /** "As the file says" for zero, else "X ms later/earlier" (localized). */
    fun formatDelay(seconds: Double): String = when (val ms = Math.round(seconds * 1000)) {
        // ms is rounded first: 0.0004 s gives 0 and "As the file says", and -0.0006 s gives "1 ms
        // earlier".
        0L -> Localizer.localize("As the file says")
        in 1..Long.MAX_VALUE -> Localizer.localize("%1\$@ ms later", ms)
        else -> Localizer.localize("%1\$@ ms earlier", -ms)
    }

    /** Signed millisecond number ("+250" / "-400"). */
    fun formatSignedMs(seconds: Double): String {
        val ms = Math.round(seconds * 1000)
        // Zero prints as "0" with no sign. Negatives get "-" from toString.
        return if (ms > 0) "+$ms" else ms.toString()
    }

    /** Worded form: "250 milliseconds later" / "400 milliseconds earlier". */
    fun formatMsWords(seconds: Double): String = when (val ms = Math.round(seconds * 1000)) {
        0L -> Localizer.localize("As the file says")
        in 1..Long.MAX_VALUE -> Localizer.localize("%1\$@ milliseconds later", ms)
        else -> Localizer.localize("%1\$@ milliseconds earlier", -ms)
    }

    /** Add a step to the current offset and clamp to [OFFSET_RANGE]. */
    fun addClampedOffset(base: Double, delta: Double): Double =
        ((Math.round((base + delta) * 1000) / 1000.0)).coerceIn(OFFSET_RANGE.start, OFFSET_RANGE.endInclusive)

    /** Snap to the nearest 50 ms step and clamp to [OFFSET_RANGE]. */
    fun snapOffset(seconds: Double): Double {
        // Math.round picks the nearest step: 0.12 / 0.05 = 2.4, which rounds to 2 and gives 0.1 s.
        val snapped = Math.round(seconds / 0.05) * 0.05
        // Rounding to whole ms removes float noise such as 0.15000000000000002, then the clamp
        // applies: 12.3 becomes 10.0.
        return (Math.round(snapped * 1000) / 1000.0).coerceIn(OFFSET_RANGE.start, OFFSET_RANGE.endInclusive)
    }
}
