/*
 * Writes a book record into an OPF 2.0 package document with Calibre-style meta entries, and reads
 * such a document back into a Metadata value. buildOpf collects escaped element strings in a list
 * and joins them inside a fixed package template. parseOpf runs a SAX handler that fills maps and
 * lists it is handed, then cleans up the description, date, rating and the embedded JSON media
 * info. The date, sort-name and language helpers serve both directions, and one Json instance
 * encodes and decodes the media blob.
 */
package com.garrelia.core.export

import com.garrelia.core.epub.EpubBook.XmlParser
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.model.BookRecord
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Builds and parses OPF package metadata in the form Calibre uses.
 */
object OpfCodec {

    /**
     * Shared by buildOpf and parseOpf for MediaInfo; ignoreUnknownKeys and coerceInputValues let
     * blobs with extra or mistyped fields still decode, and explicitNulls off leaves null fields
     * out on write.
     */
    private val json = Json { configureJson(this) }

    /**
     * The uuid default is a fresh random value on every call, so callers needing a stable
     * identifier across exports must pass one; timestamp falls back to record.updatedAt, then to
     * the current time.
     */
    fun buildOpf(
        record: BookRecord,
        uuid: String = UUID.randomUUID().toString(),
        calibreId: Int? = null,
        coverHref: String? = null,
        timestamp: Long = record.updatedAt ?: System.currentTimeMillis(),
        info: MediaInfo? = null
    ): String {
        val chunks = ArrayList<String>()
        if (calibreId != null) {
            chunks += """<dc:identifier opf:scheme="calibre" id="calibre_id">$calibreId</dc:identifier>"""
        }
        // Always written with id uuid_id, which the package's unique-identifier attribute points
        // at.
        chunks += """<dc:identifier opf:scheme="uuid" id="uuid_id">$uuid</dc:identifier>"""
        chunks += value("dc:title", record.title)
        // An empty author list becomes "Unknown", so at least one creator is always written.
        val authors = record.authors.ifEmpty { listOf("Unknown") }
        for (author in authors) {
            // file-as comes from authorSort, e.g. "John Smith Jr." gives "Smith, John Jr.".
            chunks += """<dc:creator opf:file-as="${escapeXml(authorSort(author))}" opf:role="aut">${escapeXml(author)}</dc:creator>"""
        }
        // A missing publication date is written as the 0101-01-01 placeholder, which
        // isUndefinedDate recognises, so parseDate turns it back into null.
        val datePart = record.publishedAt?.let { formatDate(it) } ?: "0101-01-01T00:00:00+00:00"
        chunks += "<dc:date>$datePart</dc:date>"
        // The HTML is escaped into entity text here; the SAX parser unescapes it on read, where
        // the '<' check in parseOpf keeps it as HTML.
        record.descriptionHTML?.takeIf { it.isNotEmpty() }?.let {
            chunks += "<dc:description>${escapeXml(it)}</dc:description>"
        }
        record.publisher?.takeIf { it.isNotEmpty() }?.let {
            chunks += value("dc:publisher", it)
        }
        for ((key, identifier) in record.identifiers) {
            if (identifier.isEmpty()) continue
            // These two schemes are skipped because they are written above from the parameters;
            // other keys are uppercased, e.g. "isbn" becomes "ISBN", and the handler lowercases
            // them again.
            if (key.equals("calibre", ignoreCase = true) || key.equals("uuid", ignoreCase = true)) continue
            chunks += """<dc:identifier opf:scheme="${escapeXml(key.uppercase(Locale.ROOT))}">${escapeXml(identifier)}</dc:identifier>"""
        }
        // Only codes that normalizeLanguages resolves are written, each once.
        for (lang in normalizeLanguages(record.languages)) {
            chunks += "<dc:language>$lang</dc:language>"
        }
        for (tag in record.tags) {
            if (tag.isEmpty()) continue
            chunks += value("dc:subject", tag)
        }
        record.series?.takeIf { it.isNotEmpty() }?.let { series ->
            chunks += meta("calibre:series", series)
            // A series without an index is written with index 1.0.
            chunks += meta("calibre:series_index", record.seriesIndex ?: 1.0)
        }
        record.rating?.takeIf { it > 0 }?.let {
            // Ratings are clamped to 5 and doubled onto a ten-point scale: 4 gives 8, 7 gives 10;
            // zero or less is omitted.
            chunks += meta("calibre:rating", minOf(it, 5) * 2)
        }
        if (info != null) {
            // The MediaInfo JSON travels in a meta content attribute, where the String meta
            // overload escapes its quotes.
            val blob = json.encodeToString(MediaInfo.serializer(), info)
            chunks += meta("garrelia:media", blob)
        }
        chunks += meta("calibre:timestamp", formatDate(timestamp))
        chunks += meta("calibre:title_sort", sortTitle(record.title))

        // The guide section is emitted only when a cover href is given.
        val guide = coverHref?.let { href ->
            "\n    <guide>\n        <reference type=\"cover\" title=\"Cover\" href=\"${escapeXml(href)}\"/>\n    </guide>"
        } ?: ""

        // The separator indentation matches the template's indentation of the first chunk.
        val metadata = chunks.joinToString("\n        ")
        return """<?xml version='1.0' encoding='utf-8'?>
<package xmlns="http://www.idpf.org/2007/opf" unique-identifier="uuid_id" version="2.0">
    <metadata xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:opf="http://www.idpf.org/2007/opf">
        $metadata
    </metadata>$guide
</package>
"""
    }

    /** Metadata recovered from an OPF file, including embedded media info. */
    data class Metadata(
        val title: String,
        val authors: List<String>,
        val publisher: String?,
        val languages: List<String>,
        val descriptionHTML: String?,
        val publishedAt: Long?,
        val tags: List<String>,
        val series: String?,
        val seriesIndex: Double?,
        val rating: Int?,
        val identifiers: Map<String, String>,
        val media: MediaInfo?
    ) {
        /**
         * Title is always replaced; every other field keeps the record's value when the parsed one
         * is null or empty. seriesIndex comes from the OPF only when a series was parsed, so
         * series and index stay paired. Identifiers are merged, with OPF values winning on equal
         * keys, and media is not applied.
         */
        fun applyTo(record: BookRecord): BookRecord = record.copy(
            title = title,
            authors = authors.ifEmpty { record.authors },
            series = series ?: record.series,
            seriesIndex = if (series != null) seriesIndex else record.seriesIndex,
            tags = tags.ifEmpty { record.tags },
            languages = languages.ifEmpty { record.languages },
            publisher = publisher ?: record.publisher,
            publishedAt = publishedAt ?: record.publishedAt,
            rating = rating ?: record.rating,
            descriptionHTML = descriptionHTML ?: record.descriptionHTML,
            identifiers = record.identifiers + identifiers
        )
    }

    /**
     * Returns null when no non-empty title is found; the handler fills the collections below and
     * the first title wins.
     */
    fun parseOpf(bytes: ByteArray): Metadata? {
        val meta = LinkedHashMap<String, String>()
        val titles = ArrayList<String>()
        val creators = ArrayList<String>()
        val subjects = ArrayList<String>()
        val languages = ArrayList<String>()
        val identifiers = LinkedHashMap<String, String>()
        val handler = MetadataHandler(meta, titles, creators, subjects, languages, identifiers)
        XmlParser.parse(bytes, handler)

        val title = titles.firstOrNull().orEmpty()
        if (title.isEmpty()) return null

        var description = handler.description
        description?.let {
            // Text containing '<' is taken as HTML; plain text is split on blank lines, so
            // "a\n\nb" becomes "<p>a</p>\n<p>b</p>".
            description = if (it.contains('<')) {
                it
            } else {
                it.split(Regex("\\n\\s*\\n")).joinToString("\n") { para -> "<p>${para.trim()}</p>" }
            }
        }

        val published = handler.date?.let { parseDate(it) }
        val seriesIndex = meta["calibre:series_index"]?.toDoubleOrNull()
        // Halves the ten-point value and rounds half up: 8 gives 4, 9 gives 5, 1 gives 1, 0 is
        // dropped, and values above 10 clamp to 5.
        val rating = meta["calibre:rating"]?.toDoubleOrNull()?.let { Math.round(it / 2).toInt() }
            ?.takeIf { it > 0 }?.coerceAtMost(5)
        // Malformed JSON yields null media instead of failing the whole parse.
        val media = meta["garrelia:media"]?.let { raw ->
            try {
                json.decodeFromString(MediaInfo.serializer(), raw)
            } catch (_: Throwable) {
                null
            }
        }

        return Metadata(
            title = title,
            authors = creators,
            publisher = handler.publisher,
            languages = languages,
            descriptionHTML = description,
            publishedAt = published,
            tags = subjects,
            series = meta["calibre:series"],
            seriesIndex = seriesIndex,
            rating = rating,
            identifiers = identifiers,
            media = media
        )
    }

    // MARK: - Dates

    fun parseDate(raw: String): Long? {
        // Only the first ten characters are read as year-month-day, so time and offset are
        // ignored; missing month or day default to 1, an impossible date such as month 13 throws
        // inside the try and yields null, and the result is UTC midnight.
        if (isUndefinedDate(raw)) return null
        val ymd = raw.trim().take(10).split('-')
        val year = ymd.getOrNull(0)?.toIntOrNull() ?: return null
        val month = ymd.getOrNull(1)?.toIntOrNull() ?: 1
        val day = ymd.getOrNull(2)?.toIntOrNull() ?: 1
        return try {
            LocalDate.of(year, month, day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        } catch (_: Throwable) {
            null
        }
    }

    // Years before 101 and the 0101-01-01 placeholder count as undefined.
    fun isUndefinedDate(raw: String): Boolean {
        val ymd = raw.trim().take(10).split('-')
        // Years with fewer than four characters, or non-numeric ones, count as defined, leaving
        // rejection to parseDate.
        val year = ymd[0].takeIf { it.length >= 4 }?.toIntOrNull() ?: return false
        val month = if (ymd.size > 1) ymd[1].toIntOrNull() else 1
        val day = if (ymd.size > 2) ymd[2].toIntOrNull() else 1
        // Year 50 is undefined; year 101 is undefined only as exactly 0101-01-01, so "0101-02-01"
        // is defined, as is a non-numeric month.
        return if (year >= 101) year == 101 && month == 1 && day == 1 else true
    }

    private fun formatDate(millis: Long): String {
        val instant = Instant.ofEpochMilli(millis)
        // The pattern carries no offset, so the formatter runs in UTC and "+00:00" is appended by
        // hand.
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)
        return "${fmt.format(instant)}+00:00"
    }

    // MARK: - Naming

    fun sortTitle(title: String): String {
        val trimmed = title.trim()
        // A leading A, An or The followed by whitespace moves to the end in its original case:
        // "The Hobbit" gives "Hobbit, The", while "Theory" is unchanged.
        val match = Regex("^(A|The|An)\\s+", RegexOption.IGNORE_CASE).find(trimmed) ?: return trimmed
        val rest = trimmed.substring(match.range.last + 1)
        return "$rest, ${match.value.trim()}"
    }

    fun authorSort(author: String): String {
        val name = author.trim()
        // A comma marks a name as already sorted; pipes are turned into commas.
        if (name.contains(',') || name.contains('|')) return name.replace('|', ',')
        val parts = name.split(' ').filter { it.isNotEmpty() }.toMutableList()
        if (parts.size <= 1) return name
        var suffix = ""
        val suffixes = setOf("jr", "jr.", "sr", "sr.", "ii", "iii", "iv", "phd", "ph.d.")
        val lastWord = parts.last().lowercase(Locale.ROOT)
        if (lastWord in suffixes) {
            suffix = " ${parts.removeAt(parts.size - 1)}"
        }
        // If only one word remains after removing a suffix, the name is returned unchanged, e.g.
        // "Prince Jr".
        if (parts.size <= 1) return name
        val last = parts.removeAt(parts.size - 1)
        // The last word leads: "Mary Ann Evans" gives "Evans, Mary Ann".
        return "$last, ${parts.joinToString(" ")}$suffix"
    }

    /**
     * Maps each entry to a three-letter ISO 639 code, dropping unresolved ones and duplicates in
     * first-seen order. "en_US" gives "eng", three-letter heads pass through as they are, and
     * longer text is matched against English display names, so "French" gives "fra".
     */
    fun normalizeLanguages(languages: List<String>): List<String> {
        val result = ArrayList<String>()
        for (raw in languages) {
            val cleaned = raw.trim().replace('_', '-')
            if (cleaned.isEmpty()) continue
            val head = cleaned.split('-').first().lowercase(Locale.ROOT)
            val resolved: String? = when (head.length) {
                2 -> try {
                    // isO3Language throws when the locale has no three-letter code; that entry is
                    // then dropped.
                    Locale(head).isO3Language.takeIf { it.isNotEmpty() }
                } catch (_: Throwable) {
                    null
                }
                3 -> head
                else -> Locale.getISOLanguages().firstOrNull { code ->
                    Locale(code).getDisplayLanguage(Locale.ENGLISH).equals(cleaned, ignoreCase = true)
                }?.let { code ->
                    try {
                        Locale(code).isO3Language
                    } catch (_: Throwable) {
                        null
                    }
                }
            }
            if (resolved != null && resolved !in result) result.add(resolved)
        }
        return result
    }

    private fun value(scheme: String, text: String) = "<$scheme>${escapeXml(text)}</$scheme>"

    private fun meta(name: String, value: String) =
        "<meta name=\"${escapeXml(name)}\" content=\"${escapeXml(value)}\"/>"

    /**
     * Numeric overloads skip escaping; a Double prints like "1.0".
     */
    private fun meta(name: String, value: Double) =
        "<meta name=\"${escapeXml(name)}\" content=\"$value\"/>"

    private fun meta(name: String, value: Int) =
        "<meta name=\"${escapeXml(name)}\" content=\"$value\"/>"

    /**
     * Ampersands are replaced first so the entities added by later replacements are not escaped
     * twice; apostrophes are left, as every attribute here is double-quoted.
     */
    private fun escapeXml(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    /**
     * Matches elements by local name after any prefix, so dc:title and title are handled alike,
     * and adds to the caller's collections while keeping single-valued fields itself.
     */
    private class MetadataHandler(
        private val meta: MutableMap<String, String>,
        private val titles: MutableList<String>,
        private val creators: MutableList<String>,
        private val subjects: MutableList<String>,
        private val languages: MutableList<String>,
        private val identifiers: MutableMap<String, String>
    ) : DefaultHandler() {
        private val text = StringBuilder()
        private var metaProperty: String? = null
        private var identifierScheme = ""
        var publisher: String? = null
        var description: String? = null
        var date: String? = null

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            // Resetting here makes each element's text only what follows its latest start tag.
            text.setLength(0)
            metaProperty = null
            when (qName.stripPrefix()) {
                "identifier" -> {
                    // The scheme attribute is found under any prefix, such as opf:scheme.
                    identifierScheme = (0 until attributes.length)
                        .find { attributes.getQName(it).stripPrefix() == "scheme" }
                        ?.let { attributes.getValue(it) }
                        .orEmpty()
                }
                "meta" -> {
                    // Calibre meta carries name and content attributes; EPUB 3 meta keeps its
                    // value in text, so the property is remembered for endElement.
                    val name = attributes.getValue("name")
                    val content = attributes.getValue("content")
                    if (name != null && content != null) {
                        meta[name] = content
                    } else {
                        metaProperty = attributes.getValue("property")
                    }
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            text.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            val t = text.toString().trim()
            text.setLength(0)
            // Empty elements are skipped, including self-closing name/content meta already stored
            // at the start tag.
            if (t.isEmpty()) return
            when (qName.stripPrefix()) {
                "title" -> titles.add(t)
                "creator" -> creators.add(t)
                "subject" -> subjects.add(t)
                "publisher" -> if (publisher == null) publisher = t
                "description" -> if (description == null) description = t
                "language" -> languages.add(t)
                "date" -> if (date == null) date = t
                "meta" -> {
                    // EPUB 3 collection data fills the series keys only when no Calibre meta has
                    // set them yet.
                    if (metaProperty == "belongs-to-collection" && !meta.containsKey("calibre:series")) {
                        meta["calibre:series"] = t
                    }
                    if (metaProperty == "group-position" && !meta.containsKey("calibre:series_index")) {
                        meta["calibre:series_index"] = t
                    }
                }
                "identifier" -> {
                    val scheme = identifierScheme.lowercase(Locale.ROOT)
                    when {
                        // The first value per scheme is kept; ISBNs keep only digits and X, so
                        // "978-0-14-044913-6" gives "9780140449136".
                        scheme.isNotEmpty() && scheme != "calibre" && scheme != "uuid" && !identifiers.containsKey(scheme) -> {
                            identifiers[scheme] = if (scheme == "isbn") {
                                t.filter { it.isDigit() || it == 'X' || it == 'x' }
                            } else {
                                t
                            }
                        }
                        // Unschemed identifiers count only as a urn:isbn: value, taking the text
                        // after the last colon.
                        scheme.isEmpty() -> {
                            val lower = t.lowercase(Locale.ROOT)
                            if (lower.startsWith("urn:isbn:") && !identifiers.containsKey("isbn")) {
                                identifiers["isbn"] = t.substringAfterLast(':')
                            }
                        }
                    }
                }
            }
        }
    }

    private fun String.stripPrefix(): String = substringAfterLast(':')

    private fun configureJson(builder: JsonBuilder) {
        builder.encodeDefaults = true
        builder.explicitNulls = false
        builder.ignoreUnknownKeys = true
        builder.coerceInputValues = true
    }
}
