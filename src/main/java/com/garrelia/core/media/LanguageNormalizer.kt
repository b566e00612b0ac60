package com.garrelia.core.media

import com.garrelia.core.reader.LanguageCodes
import com.garrelia.core.reader.TextSegmenter

/** The language of a subtitle file: read from its name, or guessed from its words. */
object LanguageNormalizer {
    /** Name parts that mark a kind of track, not a language. */
    private val trackMarks = setOf("forced", "sdh", "cc", "hi", "default")

    /**
     * The language tag a subtitle file name carries between the film's name and the extension,
     * as in "Film.en.srt", "Film.pt-BR.forced.srt" or "Film.eng.srt" (given as "en"); null when
     * there is none.
     */
    fun extractLanguage(fileName: String): String? {
        val parts = fileName.substringBeforeLast('.').split('.')
        // The first part is the film's own name; the tag is one of the last two parts after it.
        for (part in parts.drop(1).takeLast(2).asReversed()) {
            if (part.lowercase() in trackMarks) continue
            if (!part.matches(tagPattern)) continue
            val iso = LanguageCodes.toIso1(part) ?: continue
            return iso + part.substring(part.indexOfFirst { it == '-' || it == '_' }.takeIf { it > 0 } ?: part.length)
                .replace('_', '-')
        }
        return null
    }

    /** The language the cues are written in, from their letters; null when it can't be told. */
    fun detectLanguage(cues: List<SubtitleCue>): String? =
        TextSegmenter.detectLanguage(emptyList(), cues.joinToString("\n") { it.text })

    /**
     * The name a saved subtitle file gets: the film's name, the language tag, a ".forced" mark
     * when the original name has one, and the original extension: "Film.en.forced.srt".
     */
    fun buildName(film: String, language: String, fileName: String): String {
        val stem = film.substringBeforeLast('.').replace('/', '-')
        val forced = fileName.substringBeforeLast('.').lowercase().endsWith(".forced")
        val extension = fileName.substringAfterLast('.', "srt").lowercase()
        return stem + "." + language + (if (forced) ".forced" else "") + "." + extension
    }

    /** A language subtag of two or three letters, with an optional region or script. */
    private val tagPattern = Regex("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,4})?")
}
