package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange

/** For partial parts only: the text of the range that starts where the part starts, with
 *  section breaks inserted; null when there is no such range or segment. */
private class MatchedSummaryCoroutine(private val parts: List<BookPart>, private val ranges: HashMap<Int, List<TextRange>>, private val segments: HashMap<Int, ReadingSource.ReadingSegment>, private val matched: HashMap<Int, List<TextRange>>) {
    /**
     * Output lines up with parts by index. Only the first range starting exactly at the part's
     * start is used, and its breaks come from matched.
     */
    suspend fun runSuspend(): List<String?> = parts.map { part ->
        if (!part.partial) null
        else ranges[part.chapter]?.firstOrNull { it.start == part.range.start }?.let { match ->
            segments[part.chapter]?.let { seg ->
                ChapterDetector.insertBreaks(seg.text, seg.breaks, match.start, match.end, matched[part.chapter] ?: emptyList())
            }
        }
    }
}
