/*
 * Converts between a fraction of the whole book and a chapter index with the share read through
 * that chapter: toPosition goes one way through ReadingProgressMath, fromFraction the other.
 */
package com.garrelia.core.reader

import com.garrelia.core.model.ReadingProgressMath

data class ChapterPlace(val chapter: Int, val count: Int, val through: Double) {
    fun toPosition(): Double = ReadingProgressMath.progressFraction(chapter, count, fraction = through)

    companion object {
        // The chapter is capped at count − 1: 0.55 of 4 gives chapter 2, through 0.2, and 1.0 of 4
        // gives chapter 3, through 1.0.
        fun fromFraction(fraction: Double, count: Int): ChapterPlace {
            // A count of zero or less counts as one chapter, so the chapter index is never below
            // 0.
            val safeCount = maxOf(count, 1)
            val value = fraction.coerceIn(0.0, 1.0) * safeCount
            val chapterIndex = minOf(value.toInt(), safeCount - 1)
            val through = (value - chapterIndex).coerceIn(0.0, 1.0)
            return ChapterPlace(chapter = chapterIndex, count = safeCount, through = through)

        }
    }
}
