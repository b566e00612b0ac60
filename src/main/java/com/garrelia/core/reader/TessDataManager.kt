package com.garrelia.core.reader

import com.garrelia.core.markup.PageRect
import com.garrelia.core.voices.VoiceCatalog
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.BreakIterator
import kotlin.math.max
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OCR support: assembles recognised words into pages, picks the Tesseract traineddata
 * for a language, and downloads that data (verified by size and SHA-256).
 */
object TessDataManager {
    data class TessFile(val name: String, val bytes: Long, val sha256: String)

    class TessFileFetchException(private val name: String) :
        Exception("The text recognition file “$name” could not be fetched.")

    // tessdata_fast 4.1.0 files with their expected sizes and SHA-256 hashes.
    private val tessFilesByName: Map<String, TessFile> = listOf(
        TessFile("ara", 1_432_056, "e3206d3dc87fd50c24a0fb9f01838615911d25168f4e64415244b67d2bb3e729"),
        TessFile("chi_sim", 2_469_156, "a5fcb6f0db1e1d6d8522f39db4e848f05984669172e584e8d76b6b3141e1f730"),
        TessFile("chi_sim_vert", 1_927_902, "20590de84725bab69cde93bd6e8ed360a13cc5421a7e7364ddeb93e9af53d6da"),
        TessFile("chi_tra", 2_366_642, "529c5b5797d64b126065cd55f2bb4c7fd7b15790798091b1ff259941a829330b"),
        TessFile("chi_tra_vert", 1_824_756, "1df02a4b210e5c217b783819538b63e9dfe6904e2b5e53b62664f1b9f7a989d0"),
        TessFile("deu", 1_525_436, "19d219bbb6672c869d20a9636c6816a81eb9a71796cb93ebe0cb1530e2cdb22d"),
        TessFile("eng", 4_113_088, "7d4322bd2a7749724879683fc3912cb542f19906c83bcc1a52132556427170b2"),
        TessFile("fra", 1_130_365, "ced037562e8c80c13122dece28dd477d399af80911a28791a66a63ac1e3445ca"),
        TessFile("ita", 2_701_314, "b8f89e1e785118dac4d51ae042c029a64edb5c3ee42ef73027a6d412748d8827"),
        TessFile("jpn", 2_471_260, "1f5de9236d2e85f5fdf4b3c500f2d4926f8d9449f28f5394472d9e8d83b91b4d"),
        TessFile("jpn_vert", 3_037_480, "bf1e2640954691797e2dc14f38533e601b59ee37958698ae0f0b81dc6f09c71b"),
        TessFile("kor", 1_677_415, "6b85e11d9bbf07863b97b3523b1b112844c43e713df8b66418a081fd1060b3b2"),
        TessFile("kor_vert", 1_113_715, "c28f19dee36927baba5215fb793a3c00fff3ef2cfbcaa100122401d8f4374869"),
        TessFile("por", 1_982_756, "c4932b937207a9514b7514d518b931a99938c02a28a5a5a553f8599ed58b7deb"),
        TessFile("rus", 3_861_738, "e16e5e036cce1d9ec2b00063cf8b54472625b9e14d893a169e2b0dedeb4df225"),
        TessFile("spa", 2_294_433, "6f2e04d02774a18f01bed44b1111f2cd7f3ba7ac9dc4373cd3f898a40ea6b464"),
        TessFile("tha", 1_072_600, "294227cc2d1292b0acb28d61d4115c88252b96d466ca90b417cf4cf0c67bf07c"),
        TessFile("ukr", 3_825_102, "d59e53e2bded32f4445f124b4b00240fcac7e8044c003ab822ccb94f0b3db59b"),
        TessFile("vie", 531_275, "79df64caf7bcfb2a27df5042ecb6121e196eada34da774956995747636d5bfa1"),
    ).associateBy { it.name }

    /** A laid-out page: the full text and every recognised word's box. */
    data class Page(val text: String, val boxes: List<PageWordBox>)

    /**
     * Lays recognised words out into a page: the text (joined with spaces, except for
     * languages written without spaces) with boxes at their offsets. Without a language,
     * one is resolved from the candidates and the joined text.
     */
    fun buildPage(words: List<StyledText>, lang: String?, candidates: List<String> = emptyList()): Page {
        val spaceless = isNoSpaceLanguage(
            lang ?: TextSegmenter.detectLanguage(
                candidates,
                words.joinToString(" ") { it.text },
            ),
        )
        val separator = if (spaceless) "" else " "
        val text = words.joinToString(separator) { it.text }
        val boxes = mutableListOf<PageWordBox>()
        var offset = 0
        for (word in words) {
            boxes += wordBoxes(word, offset, spaceless)
            // Advance by the word plus one separator so each box start matches where joinToString
            // placed the word: "ab" and "cd" give offsets 0 and 3, or 0 and 2 when spaceless.
            offset += word.text.length + separator.length
        }
        return Page(text, boxes)
    }

    /**
     * One box per non-whitespace code point when the language is written without spaces;
     * otherwise one per word segment that contains a letter or digit. Segments without a
     * box of positive size are dropped.
     */
    fun wordBoxes(
        word: StyledText,
        offset: Int,
        spaceless: Boolean,
    ): List<PageWordBox> {
        val text = word.text
        val ranges = mutableListOf<IntRange>()
        if (spaceless) {
            var i = 0
            while (i < text.length) {
                // Step by code point so a surrogate pair stays in one range of length 2 and is
                // never split across boxes.
                val end = i + Character.charCount(text.codePointAt(i))
                if (!Character.isWhitespace(text.codePointAt(i))) ranges += i until end
                i = end
            }
        } else {
            val iterator = BreakIterator.getWordInstance().apply { setText(text) }
            var start = iterator.first()
            var end = iterator.next()
            while (end != BreakIterator.DONE) {
                // The word iterator also yields spaces and punctuation as segments; only segments
                // holding a letter or digit get a box.
                if ((start until end).any { Character.isLetterOrDigit(text[it]) }) {
                    ranges += start until end
                }
                start = end
                end = iterator.next()
            }
        }
        return ranges.mapNotNull { range ->
            val box = word.slice(range.first, range.last + 1) ?: return@mapNotNull null
            if (box.width <= 0 || box.height <= 0) return@mapNotNull null
            PageWordBox(
                offset = offset + range.first,

                length = range.last + 1 - range.first,
                x = box.minX,
                y = box.minY,
                width = box.width,
                height = box.height,
            )
        }
    }

    /** True for languages standardly written without spaces (Chinese, Japanese, Thai). */
    fun isNoSpaceLanguage(lang: String?): Boolean =
        (lang ?: "").let { it.startsWith("zh") || it.startsWith("ja") || it.startsWith("th") }

    /**
     * When most multi-character words are wide text, groups words whose horizontal extents
     * overlap into lines, ordered by descending horizontal centre, each line sorted by its
     * top edge; otherwise returns the words unchanged.
     */
    internal fun groupIntoLines(words: List<StyledText>): List<StyledText> {
        val real = words.filter { it.text.codePointCount(0, it.text.length) > 1 }
        // Single-code-point words don't vote, and wide words must be a strict majority: 2 of 3
        // groups (4 > 3), 1 of 2 does not (2 <= 2).
        if (real.isEmpty() || real.count { it.isWideText } * 2 <= real.size) return words
        // Descending centre X orders lines right to left.
        val ordered = words.sortedWith(compareByDescending<StyledText> { it.markup.centerX })
        val lines = mutableListOf<MutableList<StyledText>>()
        for (word in ordered) {
            val last = lines.lastOrNull()
            // The 0.0 fallbacks are never used for grouping, because the check below also requires
            // a previous line.
            val lastMinX = last?.minOf { it.markup.minX } ?: 0.0
            val lastMaxX = last?.maxOf { it.markup.maxX } ?: 0.0
            val overlap = min(word.markup.maxX, lastMaxX) - max(lastMinX, word.markup.minX)
            // A word joins the current line only if the overlap exceeds half the narrower of the
            // word and the line's whole extent.
            if (last != null &&
                overlap > 0.5 * min(word.markup.width, lastMaxX - lastMinX)
            ) {
                last += word
            } else {
                lines += mutableListOf(word)
            }
        }
        return lines.flatMap { line -> line.sortedWith(compareBy<StyledText> { it.markup.minY }) }
    }

    /**
     * Merges each box into the previous one when they overlap vertically by more than half
     * the smaller height and the horizontal gap between them is small.
     */
    internal fun mergeAdjacentBoxes(boxes: List<PageRect>): List<PageRect> {
        val merged = mutableListOf<PageRect>()
        for (box in boxes) {
            val last = merged.lastOrNull()
            if (last != null) {
                val overlapY = min(last.maxY, box.maxY) - max(last.minY, box.minY)
                val gap = box.minX - last.maxX
                // Example: with heights 10 and 12, the gap must be under 24; the gap bound on the
                // left also means the box must start right of the previous box's left edge.
                if (overlapY > 0.5 * min(last.height, box.height) &&
                    gap < 2 * max(last.height, box.height) &&
                    gap > -last.width
                ) {
                    // Replacing the last entry lets later boxes chain onto the growing union
                    // rather than onto the original box.
                    merged[merged.size - 1] = last.union(box)
                    continue
                }
            }
            merged += box
        }
        return merged
    }

    private val threeLetterCodes = mapOf(
        "fr" to "fra", "de" to "deu", "es" to "spa", "it" to "ita", "pt" to "por",
        "ru" to "rus", "uk" to "ukr", "th" to "tha", "vi" to "vie", "ar" to "ara",
    )

    /** Tesseract data names for a language (no language gives simplified Chinese; the
     * Chinese script follows the region or script subtag); `eng` is always included. */
    fun tessLanguagesFor(lang: String?): List<String> =
        (
            when {
                // No language gives simplified Chinese plus English.
                lang == null -> listOf("chi_sim")
                // Traditional script is chosen by the Hant subtag, or by exact "zh-TW" or "zh-HK";
                // other zh tags fall through to simplified.
                lang == "zh-Hant" || lang.startsWith("zh-Hant") ||
                    lang == "zh-TW" || lang == "zh-HK" -> listOf("chi_tra", "chi_tra_vert")
                lang.startsWith("zh") -> listOf("chi_sim", "chi_sim_vert")
                lang.startsWith("ja") -> listOf("jpn", "jpn_vert")
                lang.startsWith("ko") -> listOf("kor", "kor_vert")
                else -> listOfNotNull(threeLetterCodes[lang.substringBefore('-')])
            } + "eng"
            ).distinct()

    /**
     * Serialises downloads, since concurrent calls for one language would share the same .part
     * file.
     */
    private val lock = Any()

    /** Downloads languages missing from dir or of the wrong size (each download is staged in
     * a `.part` file and checked by size and SHA-256; serialised; returns dir). Sources are
     * tried in order until one succeeds. */
    fun ensureTessData(
        dir: File,
        languages: List<String>,
        client: OkHttpClient = OkHttpClient(),
        tessFiles: Map<String, TessFile> = tessFilesByName,
        sources: (String) -> List<String> = ::tessSources,
    ): File = synchronized(lock) {
        dir.mkdirs()
        for (name in languages) {
            // A name without an expected size and hash fails before any network call.
            val expected = tessFiles[name] ?: throw TessFileFetchException(name)
            val dst = File(dir, "$name.traineddata")
            // An existing file is accepted on size alone, without rehashing.
            if (dst.isFile && dst.length() == expected.bytes) continue
            val part = File(dir, "$name.traineddata.part")
            // any stops at the first source that yields a verified file.
            val downloaded = sources(name).any { url ->
                runCatching {
                    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (!response.isSuccessful) return@runCatching false
                        val body = response.body ?: return@runCatching false
                        // The body goes to the .part file, so the destination only ever receives a
                        // file that passed both checks.
                        part.outputStream().use { body.byteStream().copyTo(it) }
                    }
                    val valid = part.length() == expected.bytes &&
                        VoiceCatalog.sha256(part) == expected.sha256
                    // REPLACE_EXISTING overwrites a destination that failed the size check.
                    if (valid) Files.move(part.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    valid
                }.getOrDefault(false).also { if (!it) part.delete() }
            }
            // All sources failing stops the loop, leaving later languages unfetched.
            if (!downloaded) throw TessFileFetchException(name)
        }
        dir
    }

    /** Download URLs for a language: the catalog mirror when one is configured, then GitHub. */
    fun tessSources(language: String): List<String> {
        // Trailing slashes are trimmed to avoid a double slash; without a base URL only GitHub is
        // tried.
        val catalog = VoiceCatalog.baseUrl?.let { "${it.trimEnd('/')}/tessdata_fast-4.1.0/$language.traineddata" }
        val canonical = "https://github.com/tesseract-ocr/tessdata_fast/raw/4.1.0/$language.traineddata"
        return listOfNotNull(catalog, canonical)
    }
}
