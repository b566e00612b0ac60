/*
 * Checks two things. First, TextChunker.splitRanges cuts a text into back-to-back ranges, each
 * within a weight limit, and packs pieces into one range across the given breaks when the limit
 * allows. Second, SnippetRanker.rank returns passages in falling score order, searches only the
 * read part of each chapter, and keeps the total weight of its results within the budget.
 */
package com.garrelia.core.assistant

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ChunkingAndRankingTest {
    @Test
    fun `ranges tile the whole text and stay within the weight`() {
        // Three sentences, a blank line, then one more sentence; the single break passed is where
        // that last sentence starts.
        val text = "The tide came in. The keeper climbed the stairs. He lit the lamp at dusk.\n\nMorning came late."
        val breaks = listOf(text.indexOf("Morning"))
        val ranges = TextChunker.splitRanges(text, breaks, 8)
        assertEquals(0, ranges.first().start)
        assertEquals(text.length, ranges.last().end)
        // Each range begins exactly where the previous one ends, so no character is lost or
        // counted twice.
        ranges.zipWithNext().forEach { (a, b) -> assertEquals(a.end, b.start) }
        // Spacing between sentences joins the range before it without being weighed.
        ranges.forEach { r -> assertTrue(TextChunker.estimateWeight(text.substring(r.start, r.end).filterNot { it.isWhitespace() }) <= 8) }
        // Pieces that fit together are packed into one range, across breaks.
        assertEquals(listOf(0 to text.length), TextChunker.splitRanges(text, breaks, 1000).map { it.start to it.end })
    }

    @Test
    fun `passages with the query words come first and only read text is searched`() {
        val one = "Anna walked to the market. She bought apples and bread."
        val two = "The lighthouse keeper watched the storm. The lighthouse stood."
        val three = "Later the lighthouse fell into the sea."
        val chapters = listOf(
            ChapterSoFar(0, one, emptyList(), one.length, emptyList()),
            ChapterSoFar(1, two, emptyList(), two.length, emptyList()),
            // Not read yet beyond its first word.
            ChapterSoFar(2, three, emptyList(), 5, emptyList()),
        )
        // Chapter 0 has neither query word, and chapter 2 has "lighthouse" only past its read
        // length of 5, so only chapter 1 can match.
        val found = SnippetRanker.rank("lighthouse keeper", chapters, 400, "en")
        assertTrue(found.isNotEmpty())
        assertEquals(1, found.first().chapter)
        assertTrue(found.all { it.chapter == 1 })
        // Scores never rise from one result to the next.
        assertTrue(found.zipWithNext().all { (a, b) -> a.score >= b.score })
    }

    @Test
    fun `the weight budget leaves out passages that do not fit`() {
        // All forty sentences match the query equally, so only the budget of 10 limits how much
        // comes back.
        val text = "Storm. ".repeat(40)
        val chapters = listOf(ChapterSoFar(0, text, emptyList(), text.length, emptyList()))
        val found = SnippetRanker.rank("storm", chapters, 10, "en")
        assertTrue(found.sumOf { TextChunker.estimateWeight(it.text) } <= 10)
    }
}
