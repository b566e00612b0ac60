/*
 * Checks how vocabularyShown filters words by learnt state, matches a search without case or
 * accents, and orders the result by lastMet, newest first.
 */
package com.garrelia.desktop

import com.garrelia.core.home.VocabularyWord
import kotlin.test.Test
import kotlin.test.assertEquals

/** Which words the Vocabulary screen lists for its search and its filter. */
class VocabularyShownTest {
    /**
     * lastMet values are 10, 30 and 20; only word "3" has learnt set.
     */
    private val words = listOf(
        VocabularyWord(id = "1", word = "café", sentence = "Un café noir.", lastMet = 10),
        VocabularyWord(id = "2", word = "maison", translation = "house", lastMet = 30),
        VocabularyWord(id = "3", word = "arbre", learnt = 5, lastMet = 20),
    )

    @Test
    fun `the filter keeps the words to learn, the learnt ones or all, the last met first`() {
        // Word "3" is learnt, so it drops out; the rest are ordered by lastMet: 30, then 10.
        assertEquals(listOf("2", "1"), vocabularyShown(words, "", LearningFilter.ToLearn).map { it.id })
        assertEquals(listOf("3"), vocabularyShown(words, "", LearningFilter.Learnt).map { it.id })
        assertEquals(listOf("2", "3", "1"), vocabularyShown(words, "", LearningFilter.All).map { it.id })
    }

    @Test
    fun `the search looks in the word, its sentence and its translations, without case or accents`() {
        // "CAFE" matches "café" once case and accents are ignored.
        assertEquals(listOf("1"), vocabularyShown(words, "CAFE", LearningFilter.All).map { it.id })
        assertEquals(listOf("1"), vocabularyShown(words, "noir", LearningFilter.All).map { it.id })
        // A partial word is enough to match the translation.
        assertEquals(listOf("2"), vocabularyShown(words, "hous", LearningFilter.All).map { it.id })
        // "arbre" matches, but it is learnt, so the ToLearn filter leaves nothing.
        assertEquals(emptyList(), vocabularyShown(words, "arbre", LearningFilter.ToLearn))
    }
}
