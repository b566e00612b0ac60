package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange

/** Builds one key line per part; the part's note text is appended only when a range of its
 *  chapter overlaps the part. */
private class NoteLinesCoroutine(private val parts: List<BookPart>, private val text: String, private val ranges: HashMap<Int, List<TextRange>>, private val noteTexts: List<String>, private val segments: HashMap<Int, ReadingSource.ReadingSegment>) {
    /**
     * noteTexts is read by part index, so it needs at least one entry per part.
     */
    suspend fun runSuspend(): List<String> = parts.mapIndexed { i, part ->
        "$text|${part.chapter}|${part.range.start}-${part.range.end}|${AssistantNotes.keyPart(BookAssistant.extractSpanFor(segments, part))}"
            .let { base ->
                val overlapsNotes = (ranges[part.chapter] ?: emptyList()).any { it.end > part.range.start && it.start < part.range.end }
                // Overlap is strict, so a range that only touches the part's edge adds no note.
                if (!overlapsNotes) base else "$base|${AssistantNotes.keyPart(noteTexts[i])}"
            }
    }
}
