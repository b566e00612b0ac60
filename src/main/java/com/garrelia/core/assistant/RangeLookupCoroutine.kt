/*
 * Finds the section ranges of one loaded segment from its text, breaks and readings, matched
 * against a title index.
 */
package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange

/**
 * The title index is built beforehand, for example by TitleCollectCoroutine, and can be shared
 * across segments.
 */
internal class RangeLookupCoroutine(private val segment: ReadingSource.ReadingSegment, private val titles: ChapterDetector.TitleIndex) {
    suspend fun runSuspend(): List<TextRange> =
        ChapterDetector.detectSections(segment.text, segment.breaks, segment.readings, titles)
}
