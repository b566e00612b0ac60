package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange2

internal class RangeLookupCoroutine(private val segment: ReadingSource.ReadingSegment, private val titles: ChapterDetector.TitleIndex) {
    /**
     * Detects sections from the segment's text, breaks and readings.
     */
    suspend fun runSuspend(): List<TextRange2> =
        ChapterDetector.detectSections(segment.text, segment.breaks, segment.readings, titles)
}
