package com.garrelia.core.reader

import java.nio.charset.Charset
import java.nio.charset.CharsetEncoder

/**
 * Per-run language detection for passages that differ from the book's declared
 * language. Covers both directions:
 *
 *  - book=ja, Latin-script passage → languages are identifiable from characters
 *  - book=en, CJK passage → Chinese vs Japanese vs Korean is raw homograph territory
 *
 * All heuristics are conservative: when signals are weak, the book language wins
 * (over-applying a language tag is a milder failure than mis-tagging).
 */
class BookLanguageResolver(private val book: String?) {

    /**
     * Half-open range [start, end) into the text given to detectRuns. A null language means the
     * book's own language.
     */
    data class Run(val start: Int, val end: Int, val language: String?)

    private val bookLanguage = primarySubtag(book)
    private val defaultScript = scriptForLanguage(bookLanguage)

    /**
     * Null when the platform lacks Shift_JIS. canEncodeCodePoint then accepts every glyph, so the
     * out-of-Shift_JIS test never fires.
     */
    private val encoder: CharsetEncoder? = try {
        Charset.forName("Shift_JIS").newEncoder()
    } catch (e: Throwable) { null }

    /** Cache of last detected language within this book, for short ambiguous kana-free CJK. */
    private var detectedLanguage: String? = null

    /** Detect language runs in [start, end) of [text]. Runs in the book's own language carry a
     *  null language. */
    fun detectRuns(start: Int, end: Int, text: String): List<Run> {
        class Segment(val script: Script, var start: Int, var end: Int)
        val segments = mutableListOf<Segment>()
        var i = start
        while (i < end) {
            val cp = text.codePointAt(i)
            val len = Character.charCount(cp)
            val script = scriptOfCodePoint(cp)
            val last = segments.lastOrNull()
            if (script != null) {
                if (last != null && last.script == script) {
                    last.end = i + len
                } else {
                    // The first segment is stretched back to start so that leading punctuation or
                    // digits fall inside it.
                    segments += Segment(script, if (segments.isEmpty()) start else i, i + len)
                }
            } else {
                // Format characters and punctuation join the preceding segment.
                last?.let { it.end = i + len }
            }
            i += len
        }
        // A range with no letters at all becomes a single run in the book language.
        if (segments.isEmpty()) return listOf(Run(start, end, null))
        // Make the segmentation contiguous.
        segments.last().end = end
        // Pulls each start back to the previous end, so the runs cover [start, end) with no gaps.
        for (k in 1 until segments.size) segments[k].start = segments[k - 1].end

        val slice = text.substring(start, end)
        val hasKana = segments.any { it.script == Script.kana }
        // Checked over the whole slice, not per segment.
        val noTerminator = slice.none { it in "。．！？!?" }
        val single = segments.size == 1

        val langs = segments.map { s ->
            languageFor(text.substring(s.start, s.end), s.script, hasKana, noTerminator, single)
        }.toMutableList()
        // Propagate languages into neighbouring undecided segments (prefer the previous).
        for (i in langs.indices) {
            if (langs[i] == null) {
                val prev = langs.subList(0, i).lastOrNull { it != null }
                // An undecided segment takes the nearest earlier decision, then the nearest later
                // one, then the book tag. The book tag may itself be null.
                langs[i] = prev ?: langs.subList(i + 1, langs.size).firstOrNull { it != null } ?: book
            }
        }
        val runs = mutableListOf<Run>()
        for ((s, lang) in segments.zip(langs)) {
            // Tags sharing the book's primary subtag collapse to null. With book "en-GB", "en"
            // becomes null and merges with the book-language runs around it.
            val tag = lang?.takeIf { !isBookLanguage(it) }
            val last = runs.lastOrNull()
            if (last != null && last.language == tag) {
                runs[runs.size - 1] = last.copy(end = s.end)
            } else {
                runs += Run(s.start, s.end, tag)
            }
        }
        return runs
    }

    private fun languageFor(
        text: String,
        script: Script,
        hasKana: Boolean,
        noTerminator: Boolean,
        single: Boolean,
    ): String? = when (script) {
        Script.kana -> {
            // Remembered across calls. A later short kana-free Han passage can inherit it.
            detectedLanguage = "ja"
            "ja"
        }
        Script.hangul -> "ko"
        Script.han -> {
            val lang = hanLanguage(text, hasKana, noTerminator)
            detectedLanguage = lang
            lang
        }
        else -> {
            val letters = text.count { it.isLetter() }
            if (script == defaultScript) {
                book ?: "en"
            } else {
                val words = text.split(Regex("[^\\p{L}'’]+")).count { it.isNotEmpty() }
                // A short Latin fragment inside a mixed passage, such as "OK" in a Japanese
                // sentence, stays undecided. It then adopts its neighbour's language.
                if (script == Script.latin && !single && words < 3 && letters < 15) {
                    null // too little signal to justify markup
                } else {
                    scriptLanguages[script] ?: book // book wins for unknown scripts
                }
            }
        }
    }

    private fun hanLanguage(text: String, hasKana: Boolean, noTerminator: Boolean): String {
        val hanCount = text.codePoints().toArray().count { scriptOfCodePoint(it) == Script.han }
        val nonSjis = text.codePoints().toArray()
            .filter { scriptOfCodePoint(it) == Script.han }
            .count { !canEncodeCodePoint(it) }
        // hasKana covers the whole slice, so kana anywhere in the passage counts for this Han
        // segment too.
        return when {
            // Kana is decisive for Japanese.
            hasKana -> if (nonSjis >= 2) defaultChineseLanguage() else "ja"
            // Han glyphs outside Shift_JIS cannot be Japanese.
            nonSjis > 0 -> defaultChineseLanguage()
            // Short kana-free passages without sentence terminators are ambiguous — trust recent context.
            noTerminator && hanCount <= 6 && detectedLanguage != null -> detectedLanguage!!
            // Shared Shift_JIS character set — bias toward the book's language.
            bookLanguage == "ja" -> "ja"
            else -> defaultChineseLanguage()
        }
    }

    /**
     * A Chinese book keeps its full tag (e.g. "zh-Hant"). Any other book gets "zh-Hans".
     */
    private fun defaultChineseLanguage(): String =
        if (bookLanguage == "zh" && book != null) book else "zh-Hans"

    private fun canEncodeCodePoint(cp: Int): Boolean {
        val enc = encoder ?: return true
        // A CharsetEncoder holds state and is not safe for concurrent use.
        synchronized(enc) {
            return enc.canEncode(String(Character.toChars(cp)))
        }
    }

    private fun isBookLanguage(tag: String): Boolean =
        book != null && (tag == book || (primarySubtag(tag) == bookLanguage && bookLanguage != null))

    enum class Script {
        kana, han, hangul, latin, cyrillic, greek, hebrew, arabic, devanagari, thai, otherLetter
    }

    companion object {
        private val scriptLanguages = mapOf(
            Script.latin to "en",
            Script.cyrillic to "ru",
            Script.greek to "el",
            Script.hebrew to "he",
            Script.arabic to "ar",
            Script.devanagari to "hi",
            Script.thai to "th",
        )

        /**
         * "en_US" and "EN-us" both give "en". An empty tag gives null.
         */
        fun primarySubtag(tag: String?): String? =
            tag?.lowercase()?.split('-', '_')?.firstOrNull()?.ifEmpty { null }

        /**
         * Japanese and Chinese both map to Han, so Latin text in those books is never the default
         * script. Unlisted tags fall to Latin.
         */
        fun scriptForLanguage(tag: String?): Script? = when (tag) {
            null -> null
            "ja" -> Script.han
            "ko" -> Script.hangul
            "zh" -> Script.han
            "el" -> Script.greek
            "ru", "uk", "be", "bg", "sr", "mk", "mn", "kk" -> Script.cyrillic
            "he", "yi" -> Script.hebrew
            "ar", "fa", "ur" -> Script.arabic
            "hi", "mr", "ne", "sa" -> Script.devanagari
            "th" -> Script.thai
            else -> Script.latin
        }

        fun scriptOfCodePoint(cp: Int): Script? = when (cp) {
            in 0x3040..0x30FF, in 0x31F0..0x31FF, in 0xFF66..0xFF9D -> Script.kana
            0x3005, 0x3007 -> Script.han
            in 0x3400..0x4DBF, in 0x4E00..0x9FFF, in 0xF900..0xFAFF, in 0x20000..0x2FA1F -> Script.han
            in 0x1100..0x11FF, in 0x3130..0x318F, in 0xA960..0xA97F, in 0xAC00..0xD7AF, in 0xD7B0..0xD7FF -> Script.hangul
            in 0xFF00..0xFFEF -> null // fullwidth forms join the surrounding script
            else -> when {
                // Digits and punctuation yield null, so they join the preceding segment instead of
                // splitting it.
                !Character.isLetter(cp) -> null
                cp in 0x0000..0x024F || cp in 0x1E00..0x1EFF || cp in 0x2C60..0x2C7F || cp in 0xA720..0xA7FF -> Script.latin
                cp in 0x0370..0x03FF || cp in 0x1F00..0x1FFF -> Script.greek
                cp in 0x0400..0x052F || cp in 0x1C80..0x1C8F || cp in 0x2DE0..0x2DFF || cp in 0xA640..0xA69F -> Script.cyrillic
                cp in 0x0590..0x05FF || cp in 0xFB1D..0xFB4F -> Script.hebrew
                cp in 0x0600..0x06FF || cp in 0x0750..0x077F || cp in 0x08A0..0x08FF || cp in 0xFB50..0xFDFF || cp in 0xFE70..0xFEFF -> Script.arabic
                cp in 0x0900..0x097F -> Script.devanagari
                cp in 0x0E00..0x0E7F -> Script.thai
                else -> Script.otherLetter
            }
        }
    }
}
