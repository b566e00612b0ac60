/*
 * Splits one loaded segment's text and breaks into ranges, passing a fixed size of 2200 to
 * TextChunker.splitRanges.
 */
package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange

internal class RangeFetchCoroutine(private val segment: ReadingSource.ReadingSegment) {
    suspend fun runSuspend(): List<TextRange> =
        TextChunker.splitRanges(segment.text, segment.breaks, 2200)
}
