package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange

/** Text of each part with section breaks inserted; empty when the part's chapter has no
 *  loaded segment. */
private class PartSummaryCoroutine(private val parts: List<BookPart>, private val segments: HashMap<Int, ReadingSource.ReadingSegment>, private val ranges: HashMap<Int, List<TextRange>>) {
    /**
     * One entry per part, in order; a chapter with no ranges passes an empty list.
     */
    suspend fun runSuspend(): List<String> = parts.map { part ->
        segments[part.chapter]
            ?.let { seg -> ChapterDetector.insertBreaks(seg.text, seg.breaks, part.range.start, part.range.end, ranges[part.chapter] ?: emptyList()) }
            ?: ""
    }
}
