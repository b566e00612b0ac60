package com.garrelia.core.reader

import com.garrelia.core.epub.PagePositionMap
import com.garrelia.core.localization.Localizer

object PageLabelFormatter {

    /** "Page n of m", prefixed with the chapter ("Chapter i of n · …") when
     * the book has several chapters. Chapters and pages are 0‑based inputs. */
    fun pageLabel(
        chapterIndex: Int,
        chapterCount: Int,
        pageIndex: Int,
        pageCount: Int,
    ): String {
        // Pages are shown 1-based; a page count of zero still reads "of 1".
        val inChapter = Localizer.localize("Page %1\$@ of %2\$@", pageIndex + 1, maxOf(pageCount, 1))
        return if (chapterCount > 1) {
            Localizer.localize("Chapter %1\$@ of %2\$@ · %3\$@", chapterIndex + 1, chapterCount, inChapter)
        } else {
            inChapter
        }
    }

    /** Whether the map holds any per-chapter text lengths. */
    fun hasPageCounts(map: PagePositionMap?): Boolean =
        map != null && map.textLengths.isNotEmpty()

    /**
     * "Page A/B" from the map: A is the book-wide position of the page,
     * capped at the total B. Null without text lengths or overrides.
     */
    fun pageRange(map: PagePositionMap?, chapterIndex: Int, pageIndex: Int): Pair<Int, Int>? {
        // Stricter than hasPageCounts: overrides are required too, so text lengths alone fall back
        // to chapter-based labels.
        if (map == null || map.textLengths.isEmpty() || !map.hasOverrides) return null
        val rawTotal = map.totalLength()
        // Capped so the position never exceeds the total shown beside it.
        return Pair(minOf(map.positionOf(chapterIndex, pageIndex), rawTotal), rawTotal)
    }

    /**
     * The single progress line ("Page A of B" / "n%"). A known progress
     * fraction is used directly when the map has text lengths; otherwise
     * the percentage comes from the chapter position and the page label
     * from the map's range or the chapter's own pages.
     */
    fun formatProgress(
        chapterIndex: Int,
        chapterCount: Int,
        pageIndex: Int,
        pageCount: Int,
        chapterProgress: Double,
        adjustedPages: Boolean,
        map: PagePositionMap?,
        fraction: Double?,
    ): String {
        // The fraction is used only when the map has text lengths; otherwise the chapter position
        // decides below.
        if (fraction != null && map != null && hasPageCounts(map)) {
            if (!adjustedPages) {
                val percent = Math.round(fraction * 100.0)
                return Localizer.localize("%1\$@%", percent)
            }
            // Adjusted pages without overrides fall through; pageRange then returns null and
            // pageLabel is used.
            if (map.hasOverrides) {
                val position = map.pageForProgress(fraction)
                val total = map.totalLength()
                return Localizer.localize("Page %1\$@ of %2\$@", position, total)
            }
        }
        if (!adjustedPages) {
            // Without text lengths, chapters count as equal parts, e.g. chapter index 2 of 4 at
            // 0.5 gives 2.5 / 4 = 62.5%, shown as 63%; maxOf avoids dividing by zero chapters.
            val progress = if (map != null && map.textLengths.isNotEmpty()) {
                map.progressAt(chapterIndex, chapterProgress)
            } else {
                (chapterIndex + chapterProgress) / maxOf(chapterCount, 1).toDouble()
            }
            // Capped at 100%; no lower bound is applied.
            val percent = Math.round(progress.coerceAtMost(1.0) * 100.0)
            return Localizer.localize("%1\$@%", percent)
        }
        pageRange(map, chapterIndex, pageIndex)?.let {
            return Localizer.localize("Page %1\$@ of %2\$@", it.first, it.second)
        }
        return pageLabel(chapterIndex, chapterCount, pageIndex, pageCount)
    }

    /**
     * "left · right", with the right segment dropped when it is null or
     * marked unknown.
     */
    fun joinOptional(left: String, right: String?, rightUnknown: Boolean): String {
        val parts = listOfNotNull(left, if (rightUnknown) null else right)
        return parts.joinToString(" · ")
    }

    /**
     * The bar's value in the same units [formatProgress] reads (its
     * counted mode rides the page position).
     */
    fun progressValue(map: PagePositionMap, chapterIndex: Int, pageIndex: Int, chapterProgress: Double, adjusted: Boolean): Double =
        if (!adjusted) {
            map.progressAt(chapterIndex, chapterProgress)
        } else {
            // Counted mode goes through the integer page position, so the bar matches the "Page A
            // of B" label.
            map.progressOfPage(map.positionOf(chapterIndex, pageIndex))
        }

    /**
     * Where a bar value would land, in the counted or percent model.
     */
    fun progressPage(map: PagePositionMap, fraction: Double, adjusted: Boolean): Pair<Int, Double> =
        if (!adjusted) {
            map.locateByProgress(fraction)
        } else {
            // The fraction is first turned into a page, so the counted model lands on page
            // positions.
            map.locateByPage(map.pageForProgress(fraction))
        }

    /**
     * The page position ("Page A of B", or the page within the chapter),
     * followed by the time left in the chapter when it can be computed.
     */
    fun chapterLabel(
        chapterIndex: Int,
        pageIndex: Int,
        pageCount: Int,
        map: PagePositionMap?,
        charsPerSecond: (Double) -> Double?,
    ): String {
        val parts = mutableListOf<String>()
        val range = pageRange(map, chapterIndex, pageIndex)
        if (range != null) {
            parts += Localizer.localize("Page %1\$@ of %2\$@", range.first, range.second)
        } else {
            parts += Localizer.localize("Page %1\$@ of %2\$@ in this chapter", pageIndex + 1, pageCount)
        }
        val lengths = map?.textLengths
        if (lengths != null && chapterIndex in lengths.indices && pageCount > 0) {
            // Counts from the start of the current page, e.g. 10000 characters at page index 3 of
            // 10 leave 10000 × 0.7 = 7000; the pageCount check avoids dividing by zero.
            val leftInChapter = lengths[chapterIndex].toDouble() * (1.0 - pageIndex.toDouble() / pageCount)
            val seconds = charsPerSecond(leftInChapter)
            // The time is left out when the rate callback returns null.
            if (seconds != null) {
                parts += ReadingTimeFormatter.formatTimeLeftInChapter(seconds)

            }
        }
        return parts.joinToString(", ")
    }

    /**
     * The labels under the book-level bar: `i/n` from the map's range, or
     * the page within the chapter plus the book percentage when there are
     * several chapters; then the time left in the chapter when it can be
     * computed.
     */
    fun chapterProgressLabel(
        chapterIndex: Int,
        chapterCount: Int,
        pageIndex: Int,
        pageCount: Int,
        map: PagePositionMap?,
        charsPerSecond: (Double) -> Double?,
    ): String {
        val parts = mutableListOf<String>()
        val range = pageRange(map, chapterIndex, pageIndex)
        if (range != null) {
            // This short form is not localized.
            parts += "${range.first}/${range.second}"
        } else {
            val inChapter = Localizer.localize("%1\$@ of %2\$@", pageIndex + 1, pageCount)
            val l = if (chapterCount > 1) {
                // E.g. chapter index 1 of 4 at page index 5 of 10 gives (1 + 0.5) / 4 = 37.5%,
                // rounded to 38%.
                val progress = (chapterIndex + if (pageCount > 0) pageIndex.toDouble() / pageCount else 0.0) / chapterCount
                inChapter + " · " + Localizer.localize("%1\$@%", Math.round(minOf(progress, 1.0) * 100.0))
            } else inChapter
            parts += l
        }
        val lengths = map?.textLengths
        if (lengths != null && chapterIndex in lengths.indices && pageCount > 0) {
            val leftInChapter = lengths[chapterIndex].toDouble() * (1.0 - pageIndex.toDouble() / pageCount)
            val seconds = charsPerSecond(leftInChapter)
            if (seconds != null) {
                parts += ReadingTimeFormatter.formatTimeLeftInChapter(seconds)

            }
        }
        return parts.joinToString(" · ")
    }
}
