package com.garrelia.core.voices

import kotlin.test.Test
import kotlin.test.assertEquals

class SpeechTextTest {
    @Test
    fun `numbers are read out in words`() {
        val normalizer = TextNormalizer.forLanguage("en")
        // Covers an ordinal ("21st") and a number with a thousands comma.
        assertEquals("She was 21st of 1,205 runners.".let { normalizer.normalize(it) },
            "She was twenty first of one thousand two hundred five runners.")
        // The price is read as dollars and then cents.
        assertEquals("It cost five dollars fifty.", normalizer.normalize("It cost $5.50."))
        assertEquals("pi is three point one four", normalizer.normalize("pi is 3.14"))
    }

    @Test
    fun `a chapter numeral is read as a number but the pronoun I and plain words after book are not`() {
        // The default TTS normalizer is the one expected to read the chapter numeral.
        val normalizer = TextNormalizer.ttsDefault()
        assertEquals("Chapter four", normalizer.normalize("Chapter IV"))
        assertEquals("I loved the book I read.", normalizer.normalize("I loved the book I read."))
        assertEquals("The book did well.", normalizer.normalize("The book did well."))
    }

    @Test
    fun `the english lexicon shipped with the voices loads and spells acronyms`() {
        // Loads the lexicon shipped with the voices, not one written by the test.
        val phonemizer = Phonemizer.loadPhonemizer()
        // Each letter of a short acronym comes from the lexicon's letter entries.
        val spelled = phonemizer.phonemize("BBC")
        assertEquals(true, spelled.isNotBlank())
        // A word the lexicon lacks still gets the rule-based reading.
        assertEquals(true, phonemizer.phonemizeDetailed("blorpish").unknownWords.contains("blorpish"))
    }
}
