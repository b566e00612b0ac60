/*
 * Turns the text of a Kindle clippings export into structured records and then into per-book
 * highlight files. parseClippings cuts the text into blocks and reads each block's title, author,
 * kind, page, location and added time from its first two lines, using the localized tables below.
 * mergeClippings walks those clippings in file order, attaching notes to earlier highlights and
 * replacing re-made highlights. toBooks groups the merged entries by title and orders books with
 * standardCompare. It then emits one JSON object per entry, keyed by a content-derived UUID.
 * titlesMatch, normalizeAuthor and isClippingsFile are standalone helpers that share no state.
 */
package com.garrelia.core.notes

import java.security.MessageDigest
import java.text.Collator
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatterBuilder
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses the Amazon Kindle "My Clippings.txt". Each clipping is separated by
 * a line of "==========" and contains: title line, metadata line, then the
 * body text.
 */
object ClippingsParser {

    enum class ClippingKind { highlight, note, bookmark }

    /**
     * One parsed block. added is epoch millis, or null when no date pattern matched. text is empty
     * only for bookmarks, because other kinds with empty text are dropped.
     */
    data class Clipping(
        val title: String,
        val author: String?,
        val kind: ClippingKind,
        val page: Int?,
        val location: IntRange?,
        val added: Long?,
        val text: String,
    )

    /** A highlight merged with its note. */
    data class Entry(
        val title: String,
        val author: String?,
        val quote: String?,
        val note: String?,
        val page: Int?,
        val location: IntRange?,
        val added: Long?,
    )

    // Localized metadata keywords per clipping kind.
    private val KIND_KEYWORDS: List<Pair<ClippingKind, List<String>>> = listOf(
        ClippingKind.bookmark to listOf(
            "bookmark", "书签", "書籤", "ブックマーク", "signet", "lesezeichen",
            "marcador", "segnalibro", "закладка",
        ),
        ClippingKind.note to listOf(
            "your note", "笔记", "筆記", "メモ", "votre note", "ihre notiz",
            "tu nota", "la tua nota", "sua nota", "заметка",
        ),
        ClippingKind.highlight to listOf(
            "highlight", "标注", "標註", "画线", "ハイライト", "surlignement",
            "markierung", "subrayado", "evidenziazione", "destaque", "выделение",
        ),
    )

    /**
     * Group 1 is the start position and the optional group 2 is the end. For example, "Location
     * 120-135" gives 120 and 135, and "位置 #45" gives only 45.
     */
    private val LOCATION_REGEX = Regex(
        "(?:location|loc\\.|位置|emplacement|position|posición|posizione|posição|позиция)" +
            "\\s*(?:no\\.|#)?\\s*(\\d+)(?:\\s*-\\s*(\\d+))?",
        setOf(RegexOption.IGNORE_CASE),
    )
    /**
     * Tried in list order; \b keeps a Latin keyword from matching inside a longer word.
     */
    private val PAGE_REGEXES: List<Regex> = listOf(
        "\\bpage\\s+(\\d+)", "第\\s*(\\d+)\\s*页", "第\\s*(\\d+)\\s*頁",
        "(\\d+)\\s*ページ", "\\bseite\\s+(\\d+)", "\\bpágina\\s+(\\d+)",
        "\\bpagina\\s+(\\d+)", "страница\\s+(\\d+)",
    ).map { Regex(it, setOf(RegexOption.IGNORE_CASE)) }

    /**
     * parseAddedTime searches for every prefix, not just the first one found.
     */
    private val ADDED_PREFIXES = listOf(
        "Added on", "添加于", "添加於", "作成日:", "作成日：", "Ajouté le",
        "Hinzugefügt am", "Añadido el", "Aggiunto il", "Adicionado em",
        "Добавлено:",
    )

    // (locale, java pattern) — the first matching one wins.
    private val DATE_FORMATS: List<Pair<String, String>> = listOf(
        "en-US" to "EEEE, MMMM d, yyyy h:mm:ss a",
        "en-US" to "EEEE, d MMMM yyyy HH:mm:ss",
        "en-US" to "EEEE, MMMM d, yyyy, h:mm:ss a",
        "zh-CN" to "yyyy年M月d日EEEE ah:mm:ss",
        "zh-CN" to "yyyy年M月d日EEEE' 'ah:mm:ss",
        "zh-CN" to "yyyy年M月d日EEEE HH:mm:ss",
        "zh-TW" to "yyyy年M月d日EEEE' 'ah:mm:ss",
        "ja-JP" to "yyyy年M月d日EEEE H:mm:ss",
        "fr-FR" to "EEEE d MMMM yyyy HH:mm:ss",
        "de-DE" to "EEEE, d. MMMM yyyy HH:mm:ss",
        "es-ES" to "EEEE, d 'de' MMMM 'de' yyyy H:mm:ss",
        "it-IT" to "EEEE d MMMM yyyy H:mm:ss",
        "pt-BR" to "EEEE, d 'de' MMMM 'de' yyyy H:mm:ss",
        "ru-RU" to "EEEE, d MMMM yyyy 'г.' 'в' H:mm:ss",
        "ru-RU" to "EEEE, d MMMM yyyy H:mm:ss",
    )

    /** Parses the "My Clippings" text (BOM strip, CRLF/CR normalization). */
    fun parseClippings(content: String): List<Clipping> {
        // Removes the BOM wherever it occurs. CRLF is replaced before lone CR so that a CRLF does
        // not turn into two newlines.
        val normalized = content.replace("\uFEFF", "")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
        val result = mutableListOf<Clipping>()
        // The text after the final separator is blank, so the fewer-than-two-lines check below
        // drops it.
        for (block in normalized.split("==========")) {
            val lines = block.split("\n").toMutableList()
            // Each block begins with the newline that follows the separator, so leading blank
            // lines are removed before the title line is located.
            while (lines.isNotEmpty() && lines.first().trim(' ', '\t').isEmpty()) {
                lines.removeAt(0)
            }
            if (lines.size < 2) continue

            val (title, author) = splitAuthor(lines[0].trim(' ', '\t'))
            val meta = lines[1]
            val metaLowercased = meta.lowercase()
            // Kinds are checked in the order bookmark, note, highlight, so a metadata line that
            // holds keywords of several kinds takes the earliest. A block with no known keyword is
            // skipped entirely.
            val kind = KIND_KEYWORDS.firstOrNull { (_, keywords) ->
                keywords.any { metaLowercased.contains(it) }
            }?.first ?: continue

            // Everything after the metadata line is the body. A bookmark is kept even when its
            // body is empty.
            val text = TextUtils.trim(lines.drop(2).joinToString("\n"))
            if (kind != ClippingKind.bookmark && text.isEmpty()) continue

            result += Clipping(
                title = title,
                author = author,
                kind = kind,
                page = parsePage(meta),
                location = parseLocation(meta),
                added = parseAddedTime(meta),
                text = text,
            )
        }
        return result
    }

    /** Splits "Title (Author)"; otherwise (title, null). */
    fun splitAuthor(line: String): Pair<String, String?> {
        // Opening and closing brackets may be mixed ASCII and fullwidth. The last opening bracket
        // is used, so "Book (Vol 2) (Anon)" gives the title "Book (Vol 2)" and the author "Anon".
        if (!line.endsWith(")") && !line.endsWith("）")) return line to null
        val open = line.indexOfLast { it == '(' || it == '（' }
        if (open < 0) return line to null
        val title = line.substring(0, open).trim(' ', '\t')
        val author = line.substring(open + 1, line.length - 1).trim(' ', '\t')
        // If either side would be empty, as with "(Anon)", the whole line is kept as the title
        // with no author.
        return if (title.isNotEmpty() && author.isNotEmpty()) title to author else line to null
    }

    /**
     * A missing end gives a single-position range, and a descending end is clamped, so "120-80"
     * becomes 120..120. A start that overflows Int returns null, while an end that overflows falls
     * back to the start.
     */
    fun parseLocation(meta: String): IntRange? {
        val match = LOCATION_REGEX.find(meta) ?: return null
        val start = match.groupValues[1].toIntOrNull() ?: return null
        val end = match.groupValues[2].toIntOrNull() ?: start
        return start..maxOf(start, end)
    }

    /**
     * The first regex that yields a number wins. An overflowing digit run makes that regex give
     * null, and the next one is tried.
     */
    fun parsePage(meta: String): Int? = PAGE_REGEXES.firstNotNullOfOrNull { regex ->
        regex.find(meta)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Parses the "Added on …" date of the metadata line. Returns an epoch
     * millis timestamp or null.
     */
    fun parseAddedTime(meta: String, zone: ZoneId = ZoneId.systemDefault()): Long? {
        // split always returns at least one element, so a line without '|' is used whole.
        val datePart = meta.split("|").lastOrNull() ?: return null
        var cleaned = datePart.trim(' ', '\t')
        // Text before a found prefix is discarded, so "Added on Monday, …" becomes "Monday, …".
        for (prefix in ADDED_PREFIXES) {
            val at = cleaned.indexOf(prefix, ignoreCase = true)
            if (at >= 0) cleaned = cleaned.substring(at + prefix.length).trim(' ', '\t')
        }
        for ((localeTag, pattern) in DATE_FORMATS) {
            // parseCaseInsensitive lets day and month names match regardless of case. The locale
            // supplies those names and the AM/PM markers.
            val formatter = DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .appendPattern(pattern)
                .toFormatter(Locale.forLanguageTag(localeTag))
            // LocalDateTime.parse must consume the whole string, otherwise it throws. The
            // exception is swallowed and the next pattern is tried.
            val parsed = runCatching { LocalDateTime.parse(cleaned, formatter) }.getOrNull()
                ?: continue
            // The parsed time carries no zone, so the same file yields different millis under
            // different default zones.
            return parsed.atZone(zone).toInstant().toEpochMilli()
        }
        return null
    }

    /**
     * Merges highlights with their notes: a note whose start position lies in a
     * highlight's location folds into that highlight, an overlapping highlight
     * replaces the earlier one's quote; bookmarks are skipped.
     */
    fun mergeClippings(clippings: List<Clipping>): List<Entry> {
        // Matching only searches entries already added. A note that appears before its highlight
        // in the input therefore becomes a standalone entry.
        val annotations = mutableListOf<Entry>()
        for (clip in clippings) {
            when (clip.kind) {
                ClippingKind.bookmark -> {}
                ClippingKind.highlight -> {
                    // Both ranges are closed and must intersect, and one text must contain the
                    // other. For example, an entry at 100..105 quoting "a b" followed by a
                    // highlight at 103..110 quoting "a b c" is updated in place to "a b c" at
                    // 103..110.
                    val index = annotations.indexOfLast { ann ->
                        ann.title == clip.title &&
                            ann.quote != null &&
                            ann.location != null &&
                            clip.location != null &&
                            ann.location.first <= clip.location.last &&
                            clip.location.first <= ann.location.last &&
                            (ann.quote.contains(clip.text) || clip.text.contains(ann.quote))
                    }
                    if (index >= 0) {
                        val ann = annotations[index]
                        // Title, author, page and any attached note stay from the earlier entry.
                        // added falls back to the earlier value when the new one is null.
                        annotations[index] = ann.copy(
                            quote = clip.text,
                            location = clip.location,
                            added = clip.added ?: ann.added,
                        )
                    } else {
                        annotations += Entry(
                            clip.title, clip.author, clip.text, null,
                            clip.page, clip.location, clip.added,
                        )
                    }
                }
                ClippingKind.note -> {
                    // A note attaches by its start position only. A note without a location always
                    // becomes its own entry.
                    val position = clip.location?.first
                    val index = if (position != null) {
                        // Only a highlight that has no note yet can take one, so a second note on
                        // the same highlight stands alone. Given a highlight at 100..110, a note
                        // at 110 attaches and a note at 111 does not.
                        annotations.indexOfLast { ann ->
                            ann.title == clip.title &&
                                ann.note == null &&
                                ann.quote != null &&
                                ann.location?.contains(position) == true
                        }
                    } else -1
                    if (index >= 0) {
                        annotations[index] = annotations[index].copy(note = clip.text)
                    } else {
                        annotations += Entry(
                            clip.title, clip.author, null, clip.text,
                            clip.page, clip.location, clip.added,
                        )
                    }
                }
            }
        }
        return annotations
    }

    fun isClippingsFile(filename: String): Boolean {
        // Only the part after the last '/' is checked. "docs/My Clippings.TXT" passes, while
        // ".txt" fails because its base name is empty.
        val name = filename.substringAfterLast('/')
        val dot = name.lastIndexOf('.')
        return dot >= 0 &&
            name.substring(dot + 1).lowercase() == "txt" &&
            name.substring(0, dot).lowercase().contains("clippings")
    }

    /**
     * True when both titles normalize to the same key, or when one title without
     * its subtitle is long enough and equals the other's key.
     */
    fun titlesMatch(lhs: String, rhs: String): Boolean {
        // Keys keep only lowercase letters, digits and number code points, so "The Book!" and "the
        // book" match.
        val lhsKey = normalizeKey(lhs)
        val rhsKey = normalizeKey(rhs)
        if (lhsKey.isEmpty() || rhsKey.isEmpty()) return false
        if (lhsKey == rhsKey) return true
        // The base of one title is compared with the full key of the other. "Field Guide: Birds"
        // against "Field Guide" gives the base "fieldguide", which has 10 code points (at least 4)
        // and equals the other key.
        val lhsBase = stripSubtitle(lhs)
        val rhsBase = stripSubtitle(rhs)
        return (isSubstantial(lhsBase) && lhsBase == rhsKey) ||
            (isSubstantial(rhsBase) && rhsBase == lhsKey)
    }

    private fun normalizeKey(value: String): String {
        val sb = StringBuilder()
        val lower = value.lowercase()
        var i = 0
        while (i < lower.length) {
            // Iterating by code point keeps supplementary characters whole.
            val cp = Character.codePointAt(lower, i)
            if (Character.isLetter(cp) || Character.isDigit(cp) ||
                Character.getType(cp) == Character.LETTER_NUMBER.toInt() ||
                Character.getType(cp) == Character.OTHER_NUMBER.toInt()
            ) {
                sb.appendCodePoint(cp)
            }
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    /**
     * Matches a colon in either width, a space-padded hyphen, en dash or em dash, or an opening
     * bracket, together with any whitespace before it. Unspaced hyphens therefore do not cut the
     * title.
     */
    private val SEPARATOR_REGEX = Regex("\\s*(:|：| - | – | — |\\(|（|\\[)")

    private fun stripSubtitle(value: String): String {
        val match = SEPARATOR_REGEX.find(value)
        // With no separator, the whole value is normalized and so equals its own key.
        val head = if (match != null) value.substring(0, match.range.first) else value
        return normalizeKey(head)
    }

    private fun isSubstantial(value: String): Boolean {
        val length = value.codePointCount(0, value.length)
        // Any UTF-16 char at or above U+2E80 lowers the minimum length from 4 code points to 2.
        val cjk = value.any { it.code >= 0x2e80 }
        return length >= if (cjk) 2 else 4
    }

    /** Normalizes "Last, First" → "First Last". */
    fun normalizeAuthor(value: String): String {
        // Only exactly two non-empty parts are swapped, so "Austen, Jane" gives "Jane Austen". "A,
        // B, C" or a value without a comma comes back trimmed.
        val parts = value.split(",").filter { it.isNotEmpty() }
            .map { it.trim(' ', '\t') }
        return if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
            "${parts[1]} ${parts[0]}"
        } else {
            value.trim(' ', '\t')
        }
    }

    /**
     * Natural order: the text between digit runs is compared with a collator
     * (secondary strength), the digit runs themselves numerically.
     */
    internal fun standardCompare(lhs: String, rhs: String): Int {
        // The collator uses the default locale, and secondary strength ignores case but not
        // accents. Text segment i comes before digit run i, so "Vol 2" against "Vol 10" compares
        // "Vol " as equal and then 2 < 10.
        val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }
        val digits = Regex("\\d+")
        val lhsText = digits.split(lhs)
        val rhsText = digits.split(rhs)
        // BigInteger keeps long digit runs from overflowing.
        val lhsNumbers = digits.findAll(lhs).map { it.value.toBigInteger() }.toList()
        val rhsNumbers = digits.findAll(rhs).map { it.value.toBigInteger() }.toList()
        val segments = maxOf(lhsText.size, rhsText.size)
        for (i in 0 until segments) {
            val text = collator.compare(lhsText.getOrElse(i) { "" }, rhsText.getOrElse(i) { "" })
            if (text != 0) return text
            val lhsNum = lhsNumbers.getOrNull(i)
            val rhsNum = rhsNumbers.getOrNull(i)
            if (lhsNum != null && rhsNum != null && lhsNum != rhsNum) return lhsNum.compareTo(rhsNum)
            // Where only one side has a number at this position, that side sorts after the other,
            // so "Vol" comes before "Vol 1".
            if ((lhsNum == null) != (rhsNum == null)) return if (lhsNum == null) -1 else 1
        }
        return 0
    }

    /**
     * Groups the entries per book, sorted by title, into highlight files whose
     * entries carry a UUID derived from their content.
     */
    fun toBooks(annotations: List<Entry>): List<HighlightsFile> {
        val order = mutableListOf<String>()
        val titles = mutableMapOf<String, MutableList<Entry>>()
        for (ann in annotations) {
            // order only collects each distinct title once, because it is re-sorted below.
            if (!titles.containsKey(ann.title)) order += ann.title
            titles.getOrPut(ann.title) { mutableListOf() } += ann
        }
        val files = mutableListOf<HighlightsFile>()
        for (title in order.sortedWith { a, b -> standardCompare(a, b) }) {
            // Sorts entries by start location, with entries that have no location last. The
            // original index breaks ties, so equal positions keep their input order.
            val annotationsOfBook = titles.getValue(title).withIndex()
                .sortedWith(compareBy({ it.value.location?.first ?: Int.MAX_VALUE }, { it.index }))
                .map { it.value }
            val book = HighlightsFile.Book(
                title = title,
                // Authors joined with ';' are split and each normalized.
                authors = (annotationsOfBook.firstOrNull()?.author ?: "")
                    .split(";").filter { it.isNotEmpty() }
                    .map { normalizeAuthor(it) }
                    .filter { it.isNotEmpty() },
            )
            val body = annotationsOfBook.map { ann ->
                val position = ann.location?.let { "${it.first}-${it.last}" } ?: ""
                // Fields are joined with U+001F so that different field splits cannot produce the
                // same string. Page and added time are left out, so the same quote and note at the
                // same range always get the same id.
                val identity = listOf(
                    ann.title, position, ann.quote ?: "", ann.note ?: "",
                ).joinToString("\u001f")
                val digest = MessageDigest.getInstance("SHA-256")
                    .digest(identity.toByteArray(Charsets.UTF_8)).copyOf(16)
                // The first 16 bytes of SHA-256 are used, with the version nibble set to 5 and the
                // variant bits set to 10 before the bytes are formatted as 8-4-4-4-12 hex.
                digest[6] = ((digest[6].toInt() and 0x0F) or 0x50).toByte()
                digest[8] = ((digest[8].toInt() and 0x3F) or 0x80).toByte()
                val hex = digest.joinToString("") { "%02x".format(it) }
                val stableId = "${hex.substring(0, 8)}-${hex.substring(8, 12)}-" +
                    "${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
                JsonObject(buildMap<String, JsonElement> {
                    put("type", JsonPrimitive("highlight"))
                    put("uuid", JsonPrimitive(stableId))
                    // An entry without an added time passes 0 to formatTimestamp.
                    put("timestamp", JsonPrimitive(
                        ReadingNoteJson.formatTimestamp(ann.added ?: 0L)))
                    // Empty or missing fields are omitted, so a note-only entry has no
                    // highlighted_text key.
                    ann.quote?.takeIf { it.isNotEmpty() }?.let {
                        put("highlighted_text", JsonPrimitive(it))
                    }
                    ann.note?.takeIf { it.isNotEmpty() }?.let {
                        put("notes", JsonPrimitive(it))
                    }
                })
            }
            files += HighlightsFile(book, body)
        }
        return files
    }
}
