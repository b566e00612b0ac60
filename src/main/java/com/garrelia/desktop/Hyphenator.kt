package com.garrelia.desktop

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.EpubBook
import com.garrelia.core.hyphenation.Hyphenator as HyphenationDictionary
import com.garrelia.core.model.BookRecord
import java.util.concurrent.ConcurrentHashMap

/**
 * Desktop glue for the core hyphenation dictionaries. Pattern files are read from the
 * `/hyphenation/` resources here and handed in through a loader; this object owns the
 * per-language dictionary cache on top.
 */
internal object Hyphenator {

    private val cache = ConcurrentHashMap<String, HyphenationDictionary>()
    private val emptyDictionary = HyphenationDictionary(emptyList())

    /**
     * Dictionary for [language], or `null` if none resolves. Negative results are cached under
     * the joined key so a language with no dictionary is not loaded again on every call.
     */
    fun dictionaryFor(language: String?): HyphenationDictionary? {
        val keys = HyphenationDictionary.resolveLanguages(language)
        // Nothing is cached when there are no lookup keys.
        if (keys.isEmpty()) return null
        val key = keys.joinToString("+")
        // The loader may run more than once under contention, but only one result is kept per key.
        val found = cache.getOrPut(key) {
            HyphenationDictionary.loadHyphenator(language, ::loadPatternFile) ?: emptyDictionary
        }
        // Only the shared sentinel maps to null; a loaded dictionary is always a different
        // instance.
        return if (found === emptyDictionary) null else found
    }

    /**
     * Language of a book: the EPUB's own language, else the record's non-blank language,
     * else [fallback].
     */
    fun languageFor(book: Book?, record: BookRecord, fallback: String): String {
        (book as? EpubBook)?.language?.let { return it }
        // A blank record language falls through to the fallback.
        return record.languages.firstOrNull { it.isNotBlank() } ?: fallback
    }

    /** Removes every soft hyphen (U+00AD) from [text]. */
    fun stripSoftHyphens(text: String): String =
        if (text.contains('\u00ad')) text.replace("\u00ad", "") else text

    /**
     * Inserts soft hyphens (U+00AD) at the dictionary's break points into justified word blocks,
     * so a justified line can break inside a word.
     *
     * Returns the input list unchanged when hyphenation is off, no dictionary resolves, or no
     * block changed, so callers needn't guard on the toggle.
     */
    fun hyphenateBlocks(blocks: List<TextBlock>, language: String?, enabled: Boolean): List<TextBlock> {
        if (!enabled) return blocks
        val hyphenator = dictionaryFor(language) ?: return blocks
        var changed = false
        val result = blocks.map { block ->
            // Only word blocks with places that render justified.
            if (block is TextBlock.Words && block.places != null &&
                TextStyleFactory.textAlignFor(block, true) == TextAlign.Justify
            ) {
                val hyphenated = hyphenateBlock(block, hyphenator)
                if (hyphenated !== block) changed = true
                hyphenated
            } else {
                block
            }
        }
        return if (changed) result else blocks
    }

    /** One block with its words split per [hyphenator]; the break positions shift `places` to match. */
    fun hyphenateBlock(block: TextBlock.Words, hyphenator: HyphenationDictionary): TextBlock.Words {
        val places = block.places ?: return block
        val text = block.text
        // No breaks inside monospace (code) spans.
        val monospace = text.spanStyles.filter { it.item.fontFamily == FontFamily.Monospace }
        val found = hyphenator.findBreaks(text.text)
        val breaks = if (monospace.isEmpty()) {
            found
        } else {
            // Strict bounds, so a break exactly at a monospace span's start or end is still kept.
            found.filter { pos -> monospace.none { pos > it.start && pos < it.end } }.toIntArray()
        }
        // Returning the same instance is how hyphenateBlocks tells that nothing changed.
        if (breaks.isEmpty()) return block
        val hyphenated = insertHyphens(text, breaks)
        // Each soft hyphen inserted at or before index `i` shifts it right by one; the inserted
        // hyphens themselves keep -1.
        val shifted = IntArray(hyphenated.length) { -1 }
        var k = 0
        for (i in places.indices) {
            // A soft hyphen inserted at break b sits before the original char b, so every index i
            // >= b moves right. This relies on breaks being ascending. Example: breaks [2], five
            // places: indices 0 and 1 stay, 2..4 land at 3..5, and slot 2 keeps -1.
            while (k < breaks.size && breaks[k] <= i) k++
            shifted[i + k] = places[i]
        }
        return block.copy(text = hyphenated, places = shifted)
    }

    /** [text] with a soft hyphen inserted at each of [breaks]; styles and annotations move along. */
    fun insertHyphens(text: AnnotatedString, breaks: IntArray): AnnotatedString {
        if (breaks.isEmpty()) return text
        val plain = text.text
        val builder = StringBuilder(plain.length + breaks.size)
        var last = 0
        for (pos in breaks) {
            // Breaks must be ascending and within the text; a break lower than the one before it
            // makes this append throw.
            builder.append(plain, last, pos).append('\u00ad')
            last = pos
        }
        val hyphenated = builder.append(plain, last, plain.length).toString()
        val result = AnnotatedString.Builder(hyphenated)
        for (range in text.spanStyles) {
            result.addStyle(range.item, shiftedOffset(breaks, range.start), shiftedOffset(breaks, range.end))
        }
        for (range in text.paragraphStyles) {
            result.addStyle(range.item, shiftedOffset(breaks, range.start), shiftedOffset(breaks, range.end))
        }
        for (range in text.getStringAnnotations(0, text.length)) {
            result.addStringAnnotation(
                range.tag,
                range.item,
                shiftedOffset(breaks, range.start),
                shiftedOffset(breaks, range.end)
            )
        }
        return result.toAnnotatedString()
    }

    /** Reads a pattern file from the `/hyphenation/` resources, or `null` if it is absent. */
    private fun loadPatternFile(fileName: String): String? =
        Hyphenator::class.java.getResourceAsStream("/hyphenation/$fileName")?.use {
            String(it.readBytes(), Charsets.UTF_8)
        }

    /** [offset] moved right by the number of breaks at or before it. */
    private fun shiftedOffset(breaks: IntArray, offset: Int): Int {
        var count = 0
        // Same rule as the places shift, so spans and places stay aligned. Example: breaks [2, 5]
        // move offset 5 to 7. A span ending at 2 grows to take the hyphen, and one starting at 2
        // begins after it.
        while (count < breaks.size && breaks[count] <= offset) count++
        return offset + count
    }
}
