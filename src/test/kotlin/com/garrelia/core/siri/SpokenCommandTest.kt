/*
 * Checks how a spoken phrase is matched against a small SpokenLibrary and how each SpokenCommand
 * turns into a SpokenResponse. findBooks ranks titles, splits off a "by" clause only when it names
 * a known author, and breaks ties by preferred language. The continue commands pick the newest
 * entry from the recency maps, skipping ids in the passed set and books that cannot be read or
 * heard. A find with no usable match falls back to a Search of the phrase as spoken, and canAnswer
 * reports false for it.
 */
package com.garrelia.core.siri

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SpokenCommandTest {
    /**
     * The key is passed for both of the first two parameters, so the listID the tests read back
     * equals it. A null lang gives a null language list rather than an empty one.
     */
    private fun book(key: String, title: String, author: String, read: Boolean = true, listen: Boolean = false, lang: String? = null) =
        SpokenBook(key, key, title, listOf(author), read, listen, lang?.let(::listOf))

    /**
     * Five books: two Dune titles by one author, only the second of them audible, and two Prince
     * titles that differ only in language.
     */
    private val library = SpokenLibrary(
        listOf(
            book("a", "Dune", "Frank Herbert"),
            book("b", "Dune Messiah", "Frank Herbert", listen = true),
            book("c", "Death by Chocolate", "Sarah Graves"),
            book("d", "Le Petit Prince", "Antoine de Saint-Exupéry", lang = "fra"),
            book("e", "The Little Prince", "Antoine de Saint-Exupéry", lang = "en"),
        ),
    )

    @Test
    fun `a spoken title finds the best match, with an author clause only when it names one`() {
        // Both Dune titles match, and the exact title ranks ahead of Dune Messiah.
        assertEquals(listOf("a", "b"), library.findBooks("the dune").map { it.listID })
        // "by Herbert" names a library author, so it is split off and raises Dune by Frank Herbert.
        assertEquals("a", library.findBooks("Dune by Herbert").first().listID)
        // "by Chocolate" names nobody, so the whole phrase is the title.
        assertEquals("c", library.findBooks("death by chocolate").first().listID)
        // Equal scores go to the book in a preferred language: a three-letter code counts too.
        assertEquals("d", library.findBooks("prince", languageTags = listOf("fr-FR")).first().listID)
        // The same query with an English tag turns the tie the other way, so the language
        // preference alone decides between d and e.
        assertEquals("e", library.findBooks("prince", languageTags = listOf("en")).first().listID)
    }

    @Test
    fun `continuing picks the newest book that can be read or heard`() {
        // Values are recency stamps: c at 30 is the newest, then b at 20, then a at 10.
        val recent = mapOf("a" to 10L, "c" to 30L, "b" to 20L)
        assertEquals(SpokenResponse.Read("c"), SpokenCommand.ContinueReading.answer(library, recent, emptyMap(), emptySet()))
        // With c in the passed set it is skipped, so the next newest, b at 20, is answered.
        assertEquals(SpokenResponse.Read("b"), SpokenCommand.ContinueReading.answer(library, recent, emptyMap(), setOf("c")))
        // Only b can be heard, so it is the answer even though c is newer in the reading map.
        assertEquals(SpokenResponse.Listen("b"), SpokenCommand.ContinueListening.answer(library, recent, recent, emptySet()))
        // The listening map only holds a, which has no audio, so no candidate is left and the
        // answer is a spoken sentence.
        assertEquals(
            SpokenResponse.Say("There is no audiobook to go on listening to."),
            SpokenCommand.ContinueListening.answer(library, recent, mapOf("a" to 5L), emptySet()),
        )
    }

    @Test
    fun `a find that matches nothing becomes a search, and cannot be answered`() {
        // Both Dune titles match the phrase, but only b can be heard, so it is the one answered.
        assertEquals(SpokenResponse.Listen("b"), SpokenCommand.FindToListen("dune").answer(library, emptyMap(), emptyMap(), emptySet()))
        assertEquals(SpokenResponse.Search("moby dick"), SpokenCommand.FindToRead("moby dick").answer(library, emptyMap(), emptyMap(), emptySet()))
        // A find that would end in a Search counts as not answerable.
        assertFalse(SpokenCommand.FindToRead("moby dick").canAnswer(library, emptyMap()))
        assertTrue(SpokenCommand.Read("a").canAnswer(library, emptyMap()))
        // A recent id that is not in the library leaves nothing to continue.
        assertFalse(SpokenCommand.ContinueReading.canAnswer(library, mapOf("gone" to 1L)))
    }

    @Test
    fun `a find to listen passes over a book that cannot be heard`() {
        // The title matches c exactly, but c has no audio, so the phrase is passed on to a search
        // as it was spoken.
        assertEquals(SpokenResponse.Search("death by chocolate"), SpokenCommand.FindToListen("death by chocolate").answer(library, emptyMap(), emptyMap(), emptySet()))
    }
}
