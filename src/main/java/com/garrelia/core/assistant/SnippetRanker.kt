/*
 * Cuts the revealed prefix of each chapter into chunks, re-marks each chunk with its own breaks
 * and unsaid spans, and tokenizes the result into a term set. Query content terms are scored
 * against those sets, so terms found in fewer passages count more. Matches are ordered by score,
 * chapter and start, then kept greedily while their estimated weight fits the limit.
 */
package com.garrelia.core.assistant

import com.garrelia.core.reader.ParallelText
import com.garrelia.core.reader.TextRange

/**
 * Finds the prose passages most relevant to a question by keyword scoring
 * (term weight times inverse passage frequency) over the revealed part of each chapter.
 */
object SnippetRanker {
    private class Passage(
        val index: Int,
        val span: TextRange,
        val text: String,
        val hitOffsets: List<Int>,
        val highlights: List<TextRange>,
        val markedText: String,
        val terms: Set<String>
    )

    /** Picks the revealed chapter passages most relevant to [query], keeping their total weight within [limit]. */
    fun rank(query: String, chapters: List<ChapterSoFar>, limit: Int, language: String?): List<FoundPassage> {
        val passages = ArrayList<Passage>()
        for (chapter in chapters) {
            // Clamps upTo into 0..text.length, so upTo 900 on a 600-character chapter reveals 600
            // characters and a negative upTo reveals none.
            val end = chapter.upTo.coerceAtMost(chapter.text.length).coerceAtLeast(0)
            if (end <= 0) continue
            val revealedText = chapter.text.substring(0, end)
            // Break offsets inside the revealed text; each chunk is re-marked with its own breaks and unsaid spans.
            val revealedBreaks = chapter.breaks.filter { it < end }.sorted()
            var lo = 0
            // Chunk size is limit bounded to 1..250: a limit of 0 gives 1 and a limit of 1000
            // gives 250.
            for (r in TextChunker.splitRanges(revealedText, revealedBreaks, Math.min(250, Math.max(limit, 1)))) {
                val rawSpan = revealedText.substring(r.start, r.end)
                // lo only moves forward, so it relies on chunks arriving in ascending start order;
                // a break exactly at the chunk start is left out.
                while (lo < revealedBreaks.size && revealedBreaks[lo] <= r.start) lo++
                var hi = lo
                while (hi < revealedBreaks.size && revealedBreaks[hi] < r.end) hi++
                val offsets = revealedBreaks.subList(lo, hi).map { it - r.start }
                // Clips each unsaid span to the chunk and shifts it to chunk-local offsets, so a
                // span 90..130 on chunk 100..200 becomes 0..30.
                val localUnsaid = chapter.unsaid
                    .filter { it.end > r.start && it.start < r.end }
                    .map { TextRange(Math.max(it.start, r.start) - r.start, Math.min(it.end, r.end) - r.start) }
                val richSpan = ChapterDetector.insertBreaks(rawSpan, offsets, 0, rawSpan.length, localUnsaid)
                if (localUnsaid.isNotEmpty() && !richSpan.any { it.isLetterOrDigit() }) continue // nothing readable left
                val markedSpan = ParallelText.extractTokens(richSpan, language).map { it.key }.toSet()
                passages.add(Passage(chapter.chapter, r, rawSpan, offsets, localUnsaid, richSpan, markedSpan))
            }
        }
        val terms = ParallelText.extractTokens(query, null).filter { it.content }
        if (passages.isEmpty() || terms.isEmpty()) return emptyList()
        val n = passages.size.toDouble()
        val df = HashMap<String, Int>()
        for (p in passages) for (t in terms) if (t.key in p.terms) df[t.key] = (df[t.key] ?: 0) + 1
        val termWeight = LinkedHashMap<String, Double>()
        /**
         * A term repeated in the query keeps its highest weight.
         */
        for (t in terms) termWeight[t.key] = Math.max(termWeight[t.key] ?: t.weight, t.weight)
        val scored = ArrayList<Pair<FoundPassage, String>>() // (ranked passage, its rich span)
        for (p in passages) {
            var s = 0.0
            // With 10 passages and a weight-1 term found in 2 of them, the term adds ln(1 + 10/2)
            // ≈ 1.79.
            for ((key, w) in termWeight) if (key in p.terms) s += w * Math.log(1 + n / (df[key] ?: 1))
            // The negated test also drops NaN scores, not only zero.
            if (!(s > 0.0)) continue
            scored.add(FoundPassage(p.index, p.span, p.text, s, p.hitOffsets, p.highlights) to p.markedText)
        }
        scored.sortWith { a, b ->
            when {
                a.first.score != b.first.score -> -a.first.score.compareTo(b.first.score)
                a.first.chapter != b.first.chapter -> a.first.chapter.compareTo(b.first.chapter)
                else -> a.first.range.start.compareTo(b.first.range.start)
            }
        }
        val out = ArrayList<FoundPassage>()
        var used = 0
        for ((passage, richSpan) in scored) {
            val w = TextChunker.estimateWeight(richSpan)
            // Skips rather than stops, so a lighter, lower-scored passage can still fill the
            // remaining room.
            if (used + w > limit) continue
            out.add(passage); used += w
        }
        return out
    }
}
