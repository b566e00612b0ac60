package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange

/**
 * Builds the context covering everything read up to a reading point.
 */
object ContextWindows {

    /**
     * Everything through [point], ending exactly at it: whole earlier chapters
     * plus the current chapter's text up to the offset. Each part keeps its
     * chapter index.
     */
    fun collectWindow(
        chapterCount: Int,
        ranges: (Int) -> List<TextRange>,
        point: ReadingPoint,
    ): List<BookPart> {
        // A point past the last chapter covers every chapter in full.
        val parts = mutableListOf<BookPart>()
        // A negative chapter yields no whole chapters; a chapter past the end yields them all.
        for (i in 0 until minOf(point.chapter.coerceAtLeast(0), chapterCount)) {
            parts += ranges(i).map { BookPart(i, it) }
        }
        if (point.chapter >= chapterCount || point.chapter < 0) return parts
        for (range in ranges(point.chapter)) {
            when {
                // Ranges are taken in order. With [0,100) and [100,250) at offset 180, the first
                // range is kept whole and [100,180) is added as partial. The loop stops at the
                // first range reaching past the offset.
                range.end <= point.offset -> parts += BookPart(point.chapter, range)
                else -> {
                    if (range.start < point.offset) {
                        parts += BookPart(point.chapter, TextRange(range.start, point.offset), partial = true)
                    }
                    break
                }
            }
        }
        return parts
    }
}
