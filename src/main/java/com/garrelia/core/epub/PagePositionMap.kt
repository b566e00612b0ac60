package com.garrelia.core.epub

import kotlin.math.max
import kotlin.math.min

/**
 * Whole-book page accounting.
 *
 * A section's length in pages is its measured override when one is set.
 * Otherwise it is the section's text length scaled by the pages per character
 * of the measured sections, or 1 while no measured section has any text.
 */
class PagePositionMap(
    /** Running-text length per section. */
    val textLengths: List<Int>,
) {
    /**
     * Keyed by section index. Every value is above zero, since setOverride refuses the rest.
     */
    private val overrides: MutableMap<Int, Int> = mutableMapOf()

    fun setOverride(section: Int, length: Int) {
        // Out-of-range sections and non-positive lengths are ignored without error.
        if (section in textLengths.indices && length > 0) overrides[section] = length
    }

    fun clearOverrides() {
        overrides.clear()
    }

    val hasOverrides: Boolean
        get() = overrides.isNotEmpty()

    /** Pages per character of text, from the overrides of sections that have
     *  text; null while there are none. */
    private val averageLength: Double?
        get() {
            // Overrides of empty sections are left out, as they would add pages with no text.
            // Sections of 1000 and 3000 characters measured at 2 and 6 pages give 8 / 4000 = 0.002
            // pages per character.
            val (totalText, totalPages) = overrides.filter { textLengths[it.key] > 0 }
                .let { kept -> kept.keys.sumOf { textLengths[it] } to kept.values.sum() }
            return if (totalText > 0) totalPages.toDouble() / totalText else null
        }

    /** A section's length: its override, or its share of the book-wide estimate. */
    private fun Int.estimatedLength(avg: Double?): Int {
        overrides[this]?.let { return it }
        avg?.let { a ->
            return if (this in textLengths.indices && textLengths[this] > 0) {
                // At 0.002, 2500 characters make 5 pages. A short section never drops below 1
                // page.
                max(1, Math.round(textLengths[this].toDouble() * a).toInt())
            } else 1
        }
        return 1
    }

    fun getSectionLength(section: Int): Int = section.estimatedLength(averageLength)

    /**
     * The average is recomputed for every section, so the cost grows with sections times
     * overrides.
     */
    fun totalLength(): Int = textLengths.indices.sumOf { i -> getSectionLength(i) }

    /** The book-wide position of a location: its whole-book page number. */
    fun positionOf(section: Int, page: Int): Int {
        var before = 0
        for (i in 0 until section.coerceIn(0, textLengths.size)) before += getSectionLength(i)
        // Pages are 1-based, and the page is clamped into the section, so positionOf(0, 0) is 1.
        return before + page.coerceIn(0, getSectionLength(section) - 1) + 1
    }

    /** A whole-book page number → (section index, fraction through it). */
    fun locateByPage(page: Int): Pair<Int, Double> {
        if (textLengths.isEmpty()) return 0 to 0.0
        // Page numbers below 1 count as page 1. A page past the end falls through to the last
        // section's final page.
        var remaining = max(page, 1) - 1
        for (i in textLengths.indices) {
            val length = getSectionLength(i)
            if (remaining < length) return i to remaining.toDouble() / length
            remaining -= length
        }
        val last = textLengths.size - 1
        return last to (getSectionLength(last) - 1).toDouble() / getSectionLength(last)
    }

    /** Reading progress → whole-book page number. */
    fun pageForProgress(progress: Double): Int {
        val total = totalLength()
        // With 10 pages, progress 0.5 gives round(4.5) + 1 = 6. An empty book gives page 1.
        return (Math.round(progress.coerceIn(0.0, 1.0) * (total - 1)).toInt() + 1)
            .coerceIn(1, max(total, 1))
    }

    /** Whole-book page number → reading progress. */
    fun progressOfPage(page: Int): Double {
        val total = totalLength()
        // A book of one page or none is always at progress 0.
        return if (total <= 1) 0.0 else (page.coerceIn(1, total) - 1).toDouble() / (total - 1)
    }

    /** Whole-book progress → (section index, fraction through it), by text length. */
    fun locateByProgress(progress: Double): Pair<Int, Double> {
        if (textLengths.isEmpty()) return 0 to 0.0
        val total = textLengths.sum()
        if (total <= 0) {
            // With no text anywhere, each section gets an equal share. Progress 0.5 over 4
            // sections gives section 2 at fraction 0.
            val scaled = progress.coerceIn(0.0, 1.0) * textLengths.size
            val index = min(scaled.toInt(), textLengths.size - 1)
            return index to (scaled - index)
        }
        var remaining = progress.coerceIn(0.0, 1.0) * total
        for ((i, length) in textLengths.withIndex()) {
            // Empty sections are skipped, so progress never lands inside one.
            if (length <= 0) continue
            // With <=, a point on a boundary lands at the end of the earlier section, not the
            // start of the next.
            if (remaining <= length) return i to remaining / length
            remaining -= length
        }
        return (textLengths.size - 1) to 1.0
    }

    /** A location's whole-book reading progress. */
    fun progressAt(section: Int, fraction: Double): Double {
        if (textLengths.isEmpty()) return 0.0
        val index = section.coerceIn(0, textLengths.size - 1)
        val frac = fraction.coerceIn(0.0, 1.0)
        val total = textLengths.sum()
        // This matches the equal shares of locateByProgress when there is no text.
        if (total <= 0) return (index + frac) / textLengths.size
        val before = textLengths.take(index).sum()
        return (before + textLengths[index] * frac) / total
    }

    /** Counts the code points of the running text: head, scripts, styles,
     *  comments and tags removed, entities as one character, whitespace
     *  collapsed. */
    companion object WordCounter {
        fun countWords(bytes: ByteArray): Int {
            val text = String(bytes, Charsets.UTF_8)
            // Matches become spaces, so words on either side of a tag don't run together.
            val stripped = stripPatterns.fold(text) { acc, regex -> regex.replace(acc, " ") }
            // Entities ("&amp;", "&#160;") count as one character.
            val collapsed = stripped.replace(Regex("""&#?[A-Za-z0-9]+;"""), "&")
                .replace(Regex("""\s+"""), " ")
                .trim()
            // This counts characters, not words. A character outside the BMP counts once.
            return collapsed.codePointCount(0, collapsed.length)
        }

        /** <head> first, so the scripts and styles inside it go with it. */
        private val stripPatterns = listOf(
            Regex("""(?is)<head\b.*?</head>"""),
            Regex("""(?is)<(script|style)\b.*?</\1>"""),
            Regex("""(?s)<!--.*?-->"""),
            Regex("""<[^>]*>"""),
        )
    }
}
