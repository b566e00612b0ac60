@file:OptIn(androidx.compose.ui.text.ExperimentalTextApi::class)

package com.garrelia.desktop

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontSlant
import java.awt.GraphicsEnvironment
import kotlin.math.abs

object SystemFonts {
    /**
     * Enumerated once, on first access. Any failure leaves the set empty for the rest of the
     * process.
     */
    val familyNames: Set<String> by lazy { loadFamilyNames() }

    private fun loadFamilyNames(): Set<String> =
        runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment()
                .availableFontFamilyNames
                .toSet()
        }.getOrDefault(emptySet())

    /**
     * Returns a [FontFamily] for [name] that enumerates all native style variants (weight + italic)
     * from the underlying font family. Falls back to a single default font when no variants are
     * found, and returns null when building the family fails.
     */
    fun toFontFamily(name: String): FontFamily? =
        runCatching {
            // Each distinct (weight, italic) pair becomes one variant, all sharing the family name
            // as identity.
            val fonts = getStylePairs(name).map { (weight, italic) ->
                SystemFont(
                    identity = name,
                    weight = FontWeight(weight),
                    style = if (italic) FontStyle.Italic else FontStyle.Normal,
                )
            }

            // Empty when the family has no styles or the lookup threw. Either way, fall back to
            // one default font under the same name.
            if (fonts.isEmpty()) {
                FontFamily(listOf(SystemFont(identity = name)))
            } else {
                FontFamily(fonts)
            }
        }.getOrNull()

    /**
     * Distinct (weight, italic) pairs available in [name]'s font family.
     */
    private fun getStylePairs(name: String): List<Pair<Int, Boolean>> =
        runCatching {
            val styleSet = FontMgr.default.matchFamily(name)
            val result = mutableListOf<Pair<Int, Boolean>>()

            repeat(styleSet.count()) { index ->
                val fs = styleSet.getStyle(index)
                // FontWeight accepts only 1..1000, so the weight is clamped. Any slant other than
                // upright, including oblique, counts as italic.
                result.add(fs.weight.coerceIn(1, 1000) to (fs.slant != FontSlant.UPRIGHT))
            }
            // Styles that differ only in width collapse, e.g. condensed bold and normal bold both
            // give (700, false).
            result.distinct()
        }.getOrDefault(emptyList())

    /**
     * Distinct, sorted weights available in [name]'s font family among the styles whose width is
     * closest to normal (5), preferring upright styles when any exist.
     */
    fun getWeights(name: String): List<Int> =
        runCatching {
            val styleSet = FontMgr.default.matchFamily(name)
            val all = mutableListOf<org.jetbrains.skia.FontStyle>()

            repeat(styleSet.count()) { all.add(styleSet.getStyle(it)) }

            // Italic styles are used only when the family has no upright style at all.
            val uprightExists = all.any { it.slant == FontSlant.UPRIGHT }
            val candidates = if (uprightExists) all.filter { it.slant == FontSlant.UPRIGHT } else all

            val target = 5
            // With no candidates, return empty. Otherwise keep every width tied for closest:
            // widths 4 and 6 both give nearest 1, so both stay.
            val nearest = candidates.minOfOrNull { abs(it.width - target) } ?: return@runCatching emptyList()

            candidates
                .filter { abs(it.width - target) == nearest }
                .map { it.weight.coerceIn(1, 1000) }
                .distinct()
                .sorted()
        }.getOrDefault(emptyList())
}
