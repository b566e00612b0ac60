/*
 * Covers the notes path of the reading helper. DescriptionParser.parseDigest turns a model reply
 * into a summary and a list of people. PersonIndex.buildOccurrences merges those people across
 * chapters, and removeIfShared blanks a reply that only echoes its prompt.
 * ContextWindows.collectWindow limits the text to what has been read, and TextSplitter separates
 * older notes from recent ones and chunks the older ones for condensing.
 */
package com.garrelia.core.assistant

import com.garrelia.core.reader.TextRange
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReadingHelperNotesTest {
    @Test
    fun `notes from each part's reply merge into who is who`() {
        // Replies in the form the notes prompt asks for, as a model writes them.
        val first = DescriptionParser.parseDigest(
            "**Summary:** Anna arrives in Moscow.\nPEOPLE:\nAnna: a visitor from Petersburg\nStiva (Oblonsky): her brother",
        )
        val second = DescriptionParser.parseDigest(
            "SUMMARY:\nAnna meets a count.\nPEOPLE:\nAnna Karenina — the wife of an official\nVronsky: a young officer",
        )
        assertEquals("Anna arrives in Moscow.", first.summary)
        // The bracketed alias is not kept as part of the name.
        assertEquals(listOf("Anna", "Stiva"), first.people.map { it.name })

        // Each pair is a chapter number with the people noted for that chapter.
        val cast = PersonIndex.buildOccurrences(listOf(1 to first.people, 3 to second.people))
        // "Anna" joins the one longer name holding all its parts, and takes that name.
        val anna = cast.first()
        assertEquals("Anna Karenina", anna.name)
        assertEquals(1, anna.firstChapter)
        // The merged entry is counted once for chapter 1 and once for chapter 3.
        assertEquals(2, anna.chapterMentions)
        // The role kept is the one that came with the longer name.
        assertEquals("the wife of an official", anna.role)
        assertEquals(listOf("Stiva", "Vronsky"), cast.drop(1).map { it.name })
    }

    @Test
    fun `a reply cut short loses its unfinished last person, and an echoed prompt is dropped`() {
        // droppedLastLine marks the reply as cut off, so its last person line, which may be
        // incomplete, is discarded.
        val cut = DescriptionParser.parseDigest("SUMMARY:\nA storm.\nPEOPLE:\nAnna: a visitor\nVronsky: a young", droppedLastLine = true)
        assertEquals(listOf("Anna"), cut.people.map { it.name })

        val prompt = PromptBuilder.buildNotesPrompt("text", null, "The Book", "English")
        val echo = PartDigest("Use only what this part says. Write in English, in exactly this form", emptyList())
        // A summary copied from the prompt's own wording is emptied, while a genuine reply passes
        // through unchanged.
        assertEquals(PartDigest("", emptyList()), DescriptionParser.removeIfShared(echo, prompt, "The Book", "English"))
        assertEquals(cut, DescriptionParser.removeIfShared(cut, prompt, "The Book", "English"))
    }

    @Test
    fun `only what was read goes to the helper, and older notes are the ones condensed`() {
        val ranges = mapOf(0 to listOf(TextRange(0, 100)), 1 to listOf(TextRange(0, 100), TextRange(100, 250)))
        // The reading point is chapter 1 at offset 180, so that chapter's second range is cut to
        // end at 180 and is flagged partial.
        val parts = ContextWindows.collectWindow(2, { ranges[it].orEmpty() }, ReadingPoint(1, 180))
        assertEquals(listOf(0 to (0 to 100), 1 to (0 to 100), 1 to (100 to 180)), parts.map { it.chapter to (it.range.start to it.range.end) })
        assertEquals(listOf(false, false, true), parts.map { it.partial })

        val notes = listOf("one ".repeat(30), "two ".repeat(30), "three ".repeat(30))
        // With a limit of 50, only the last note stays recent, and the earlier ones are returned
        // for condensing.
        val (earlier, recent) = TextSplitter.splitTail(notes, 50)
        assertEquals(notes.take(2), earlier)
        assertEquals(notes.takeLast(1), recent)
        // Each note is at least 120 characters long, so at a limit of 50 no two notes share a
        // chunk.
        assertTrue(TextSplitter.chunkLines(earlier, 50).all { it.size == 1 })
    }
}
