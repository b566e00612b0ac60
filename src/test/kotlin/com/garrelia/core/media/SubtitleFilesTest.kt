/*
 * Checks FilmSubtitles, which saves subtitle files under a root named after the video, finds them
 * again and loads them as timed tracks. The language part of a saved name comes from the file name
 * when it has one, or else from the words of the cues. A forced marker is kept.
 * LanguageNormalizer.extractLanguage is checked on its own for names with and without a language.
 */
package com.garrelia.core.media

import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class SubtitleFilesTest {
    private val root = createTempDirectory("subtitles").toFile()

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    /**
     * A single cue shown from 1 s to 3 s.
     */
    private fun srt(text: String) = "1\n00:00:01,000 --> 00:00:03,000\n$text\n\n".toByteArray()

    @Test
    fun `a saved subtitle is named by its language and found again for the film`() {
        val store = FilmSubtitles(root)
        // The video's base name and the normalised language make the new name: "eng" becomes "en".
        val saved = store.saveSubtitle(srt("Hello there"), "Film.2010.eng.srt", "Film.2010.mkv")
        assertEquals("Film.2010.en.srt", saved.name)
        // The film's folder of saved subtitles is found wherever the video lies.
        assertEquals(listOf(saved), store.findSubtitles("Film.2010.mkv", null))
        val track = assertNotNull(store.loadSubtitle(saved))
        // 2 s is inside the 1–3 s cue.
        assertEquals("Hello there", track.subtitleAt(2.0, 0.0))
        // At exactly 3 s the cue is over, so its end time is not included.
        assertNull(track.subtitleAt(3.0, 0.0))
    }

    @Test
    fun `without a language in the name it is told from the words, and forced tracks keep their mark`() {
        val store = FilmSubtitles(root)
        // The name has no language, so Russian is told from the Cyrillic text.
        val russian = store.saveSubtitle(srt("Привет, как дела? Всё хорошо."), "download.srt", "Film.mkv")
        assertEquals("Film.ru.srt", russian.name)
        // The language and the forced marker are both kept in the name.
        val forced = store.saveSubtitle(srt("Sign"), "Film.de.forced.srt", "Film.mkv")
        assertEquals("Film.de.forced.srt", forced.name)
        assertEquals(null, LanguageNormalizer.extractLanguage("Movie.srt"))
        assertEquals("pt-BR", LanguageNormalizer.extractLanguage("Movie.pt-BR.forced.srt"))
    }
}
