/*
 * Inserts section breaks into the text between start and end, using the segment's breaks and the
 * given ranges.
 */
package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange

/**
 * The text comes in separately, so only the segment's breaks are used, not its own text.
 */
internal class TextBuildCoroutine(private val text: String, private val segment: ReadingSource.ReadingSegment, private val start: Int, private val end: Int, private val ranges: List<TextRange>) {
    suspend fun runSuspend(): String = ChapterDetector.insertBreaks(text, segment.breaks, start, end, ranges)
}
