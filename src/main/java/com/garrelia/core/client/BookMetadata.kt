package com.garrelia.core.client

import com.garrelia.core.export.OpfCodec
import com.garrelia.core.model.BookRecord
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale

/**
 * A book's editable metadata as the ordered list of fields of Calibre's book edit form. Title,
 * authors and comments may appear under either of two field names (`title` vs `book_title`,
 * `authors` vs `author_name`, `comments` vs `description`); the typed accessors below handle both.
 */
class BookMetadata private constructor(
    fields: List<HTMLFormField>,
) {
    /**
     * `entries` is only ever replaced with a new list, never changed in place, so a copy never
     * shares edits with its source.
     */
    private var entries: List<HTMLFormField> = fields.map { it.copy() }

    fun copy(): BookMetadata = BookMetadata(entries)

    override fun equals(other: Any?): Boolean = other is BookMetadata && other.entries == entries

    override fun hashCode(): Int = entries.hashCode()

    /** Raw read access to any field by name. */
    fun getValue(name: String): String? = entries.firstOrNull { it.name == name }?.value

    /** Edits or (if absent) appends a field's value. */
    fun setValue(
        value: String,
        name: String,
    ) {
        // Only the first field with this name is changed. A new field goes at the end of the form,
        // after any file or internal fields.
        val index = entries.indexOfFirst { it.name == name }
        entries =
            if (index >= 0) {
                entries.mapIndexed { i, f -> if (i == index) f.copy(value = value) else f }
            } else {
                entries + HTMLFormField(name, value)
            }
    }

    /**
     * The first alias present wins even when its value is empty. With title = "" and book_title =
     * "X", this returns "", not "X".
     */
    private fun firstValue(aliases: List<String>): String = aliases.firstNotNullOfOrNull(::getValue) ?: ""

    private fun setFirstMatching(
        value: String,
        aliases: List<String>,
    ) {
        // Prefer an alias already present in the form, falling back to the first alias.
        val name = aliases.firstOrNull { getValue(it) != null } ?: aliases[0]
        setValue(value, name)
    }

    // --- Typed accessors (alias-aware for title/authors/comments) ---

    var title: String
        get() = firstValue(TITLE_ALIASES)
        set(value) = setFirstMatching(value, TITLE_ALIASES)

    var authors: String
        get() = firstValue(AUTHOR_ALIASES)
        set(value) = setFirstMatching(value, AUTHOR_ALIASES)

    var tags: String
        get() = getValue("tags") ?: ""
        set(value) = setValue(value, "tags")

    var series: String
        get() = getValue("series") ?: ""
        set(value) = setValue(value, "series")

    var seriesIndex: String
        get() = getValue("series_index") ?: ""
        set(value) = setValue(value, "series_index")

    var publisher: String
        get() = getValue("publisher") ?: ""
        set(value) = setValue(value, "publisher")

    var languages: String
        get() = getValue("languages") ?: ""
        set(value) = setValue(value, "languages")

    /** Stored verbatim; see [normalizedCopy] for the normalized `YYYY-MM-DD` form. */
    var pubdate: String
        get() = getValue("pubdate") ?: ""
        set(value) = setValue(value, "pubdate")

    /**
     * Returns a copy with [pubdate] normalized to `YYYY-MM-DD` if it parses as such (e.g.
     * `"2019"` -> `"2019-01-01"`), leaving it untouched if it doesn't.
     */
    fun normalizedCopy(): BookMetadata {
        val copy = copy()
        // Uses the raw pubdate; a value that doesn't parse stays as it is in the copy.
        normalizePubdate(pubdate)?.let { copy.pubdate = it }
        return copy
    }

    /** 0-5; parsed leniently, stored as an empty value when not positive. */
    var rating: Int
        get() {
            val raw = (getValue("rating") ?: "").trim()
            // Integers are read as is, decimals are rounded and anything else counts as 0. "4.6"
            // gives 5, "7" is clamped to 5 and "-2" to 0.
            val parsed = raw.toIntOrNull() ?: raw.toDoubleOrNull()?.let { Math.round(it).toInt() } ?: 0
            return parsed.coerceIn(0, 5)
        }
        set(value) = setValue(if (value <= 0) "" else minOf(value, 5).toString(), "rating")

    /** HTML. Alias-aware (`comments` or `description`). */
    var comments: String
        get() = firstValue(COMMENT_ALIASES)
        set(value) = setFirstMatching(value, COMMENT_ALIASES)

    var coverUrl: String
        get() = getValue("cover_url") ?: ""
        set(value) = setValue(value, "cover_url")

    /**
     * The external identifier entries -- an `identifier-type-<n>` / `identifier-val-<n>` pair
     * per entry, sharing the same `n`.
     */
    fun getIdentifiers(): List<BookIdentifier> =
        entries
            .mapNotNull { field ->
                if (!field.name.startsWith("identifier-type-")) return@mapNotNull null
                // The text after the prefix pairs a type field with its `identifier-val-` field. A
                // type field with no matching value field is left out.
                val index = field.name.removePrefix("identifier-type-")
                val value = getValue("identifier-val-$index") ?: return@mapNotNull null
                BookIdentifier(type = field.value, value = value)
            }

    /**
     * Replaces every existing identifier pair with [identifiers], keyed by type (a repeated type
     * gets a `-2`, `-3`, ... suffix). Entries with a blank type or value are skipped.
     *
     * The new pairs go where the first removed pair was, else right before `cover_url`, else at
     * the end.
     */
    fun setIdentifiers(identifiers: List<BookIdentifier>) {
        // The insert position is taken from the unfiltered list. When pairs exist it is the first
        // one, so every field before it is kept as is. The kept fields after it close up behind
        // the new pairs.
        val firstIdentifierIndex = entries.indexOfFirst { isIdentifierField(it) }
        val insertIndex =
            firstIdentifierIndex.takeIf { it >= 0 }
                ?: entries.indexOfFirst { it.name == "cover_url" }.takeIf { it >= 0 }
                ?: entries.size
        val before = entries.subList(0, insertIndex).filterNot(::isIdentifierField)
        val after = entries.subList(insertIndex, entries.size).filterNot(::isIdentifierField)

        val newFields = mutableListOf<HTMLFormField>()
        val usedIndices = mutableSetOf<String>()
        for (identifier in identifiers) {
            val type = identifier.type.trim()
            val value = identifier.value.trim()
            if (type.isEmpty() || value.isEmpty()) continue
            val base = type
            var i = base
            var suffix = 2
            // A repeated type gets suffixed keys. Two "isbn" entries become `identifier-type-isbn`
            // and `identifier-type-isbn-2`. Matching is case-sensitive, so "ISBN" and "isbn" get
            // separate keys.
            while (i in usedIndices) i = "$base-${suffix++}"
            usedIndices += i
            newFields += HTMLFormField("identifier-type-$i", type)
            newFields += HTMLFormField("identifier-val-$i", value)
        }
        entries = before + newFields + after
    }

    private fun isIdentifierField(field: HTMLFormField): Boolean =
        field.name.startsWith("identifier-type-") || field.name.startsWith("identifier-val-")

    /**
     * The name/value pairs that are submitted, in form order: text fields and checked
     * checkboxes. `detail_view`, file and internal fields are skipped.
     */
    val visibleFields: List<Pair<String, String>>
        get() =
            entries.mapNotNull { field ->
                if (field.name == "detail_view") return@mapNotNull null
                // Every field kind must be handled here, so a new kind won't compile until it is.
                when (val kind = field.kind) {
                    HTMLFormField.FieldKind.Text -> field.name to field.value
                    is HTMLFormField.FieldKind.Checkbox -> if (kind.checked) field.name to field.value else null
                    HTMLFormField.FieldKind.File -> null
                    HTMLFormField.FieldKind.Button -> null
                }
            }

    /** Serializes [visibleFields] as `application/x-www-form-urlencoded`. */
    fun toQueryBytes(): ByteArray =
        visibleFields
            .joinToString("&") { (name, value) ->
                "${WebLoginSupport.encodeQueryValue(name)}=${WebLoginSupport.encodeQueryValue(value)}"
            }.toByteArray(Charsets.UTF_8)

    /**
     * Builds a multipart form with the same visible fields in the same order as [toQueryBytes],
     * plus [file] as the cover upload.
     */
    fun buildForm(file: AttachedFile): MultipartBuilder {
        val builder = MultipartBuilder()
        for ((name, value) in visibleFields) {
            builder.addField(name, value)
        }
        // The cover goes after all fields, so field order matches toQueryBytes.
        builder.addFile("btn-upload-cover", file.fileName, file.mimeType, file.data)
        return builder
    }

    /**
     * Selectively applies a fetched [MetadataResult] onto this metadata, touching only [fields].
     *
     * @param fillEmptyOnly When `true`, fields that already hold data are left untouched and
     * existing identifiers keep their values. When `false`, the selected [fields] overwrite.
     * @param overwriteTags `true` replaces the tags outright; `false` appends new ones.
     */
    fun mergeFrom(
        source: MetadataResult,
        fields: Set<BookField>,
        fillEmptyOnly: Boolean,
        overwriteTags: Boolean,
    ) {
        // Worked on a copy so the caller's set is left unchanged.
        val selected = fields.toMutableSet()
        if (fillEmptyOnly) {
            val emptinessChecks =
                listOf(
                    BookField.title to title.isNotEmpty(),
                    BookField.authors to (authors.isNotEmpty() && authors != "Unknown"),
                    BookField.description to HtmlHelper.stripTags(comments).isNotBlank(),
                    BookField.tags to tags.isNotEmpty(),
                    BookField.series to series.isNotEmpty(),
                    BookField.publisher to publisher.isNotEmpty(),
                    BookField.publishedDate to (pubdate.isNotEmpty() && !pubdate.startsWith("0101")),
                    BookField.rating to (rating > 0),
                    BookField.languages to languages.isNotEmpty(),
                )
            for ((field, isSet) in emptinessChecks) {
                if (isSet) selected.remove(field)
            }
        }

        if (BookField.title in selected && source.title.isNotEmpty()) {
            title = source.title
        }
        if (BookField.authors in selected && source.authors.isNotEmpty()) {
            authors = source.authors.joinToString(" & ")
        }
        if (BookField.description in selected) {
            // Only a null description is skipped; an empty string clears the comments.
            source.description?.let { comments = it }
        }
        if (BookField.tags in selected && source.tags.isNotEmpty()) {
            tags = if (overwriteTags) source.tags.joinToString(", ") else mergeTags(tags, source.tags)
        }
        if (BookField.series in selected) {
            source.series?.let {
                series = it
                // The series index is applied only together with a series.
                source.seriesIndex?.let { index -> seriesIndex = index }
            }
        }
        if (BookField.publisher in selected) {
            source.publisher?.let { publisher = it }
        }
        if (BookField.publishedDate in selected) {
            source.publishedDate?.let { normalizePubdate(it)?.let { valid -> pubdate = valid } }
        }
        if (BookField.rating in selected && source.rating > 0) {
            rating = source.rating
        }
        if (BookField.languages in selected) {
            // Languages are always merged and never replaced, even when fillEmptyOnly is false.
            // With no new languages, the existing value is still rejoined as "a, b".
            languages = mergeTags(languages, source.languages)
        }
        if (BookField.cover in selected) {
            source.coverURL?.let { coverUrl = it }
        }
        if (BookField.identifiers in selected) {
            // Merged into the existing identifiers rather than replacing them; types match
            // case-insensitively.
            val merged = getIdentifiers().toMutableList()
            for (incoming in source.identifiers) {
                val existingIndex = merged.indexOfFirst { it.type.equals(incoming.type, ignoreCase = true) }
                if (existingIndex >= 0) {
                    // In fill-empty mode existing identifier values are kept, but new types are
                    // still added.
                    if (!fillEmptyOnly) merged[existingIndex] = merged[existingIndex].copy(value = incoming.value)
                } else {
                    merged += incoming
                }
            }
            // setIdentifiers trims every pair and drops those with a blank type or value.
            setIdentifiers(merged)
        }
    }

    /**
     * Applies parsed OPF metadata ([details]) onto this metadata, overwriting every field
     * [details] actually carries. Identifiers are merged into the existing ones.
     *
     * @param localizeLanguages Converts language codes (e.g. "en") to English language names
     * (e.g. "English") before applying.
     */
    fun applyOpfMetadata(
        details: OpfCodec.Metadata,
        localizeLanguages: Boolean,
    ) {
        val importedTitle = details.title.trim()
        if (importedTitle.isNotEmpty()) title = importedTitle
        if (details.authors.isNotEmpty()) authors = details.authors.joinToString(" & ")
        if (details.tags.isNotEmpty()) tags = details.tags.joinToString(", ")
        details.series?.takeIf { it.isNotEmpty() }?.let {
            series = it
            // A series with no index gets index 1, written as "1".
            seriesIndex = formatSeriesIndex(details.seriesIndex ?: 1.0)
        }
        details.publisher?.takeIf { it.isNotEmpty() }?.let { publisher = it }
        details.publishedAt?.let { pubdate = formatDate(it) }
        details.rating?.let { rating = it }
        if (details.languages.isNotEmpty()) {
            languages = details.languages.joinToString(", ") { if (localizeLanguages) normalizeLanguage(it) else it }
        }
        details.descriptionHTML?.takeIf { it.isNotEmpty() }?.let { comments = it }

        val merged = getIdentifiers().toMutableList()
        for ((type, value) in details.identifiers) {
            val existingIndex = merged.indexOfFirst { it.type.equals(type, ignoreCase = true) }
            // Unlike mergeFrom, OPF identifiers always overwrite an existing value of the same
            // type.
            if (existingIndex >= 0) merged[existingIndex] = merged[existingIndex].copy(value = value) else merged += BookIdentifier(type, value)
        }
        setIdentifiers(merged)
    }

    /**
     * Returns [record] with the fields this form edits (title, authors, series, series index,
     * tags, languages, publisher, pubdate, rating, comments) taken from the form. An empty title
     * keeps the record's own; other empty fields become `null` or empty lists.
     */
    fun mergeIntoRecord(record: BookRecord): BookRecord {
        val trimmedTitle = title.trim()
        val trimmedSeries = series.trim()
        val trimmedPublisher = publisher.trim()
        val trimmedComments = comments.trim()
        // A series index is kept only with a series. An index that doesn't parse becomes 1.0.
        val parsedSeriesIndex = if (trimmedSeries.isEmpty()) null else (seriesIndex.trim().toDoubleOrNull() ?: 1.0)
        return record.copy(
            title = trimmedTitle.ifEmpty { record.title },
            authors = authors.splitToTags("&"),
            series = trimmedSeries.ifEmpty { null },
            seriesIndex = parsedSeriesIndex,
            tags = tags.splitToTags(","),
            languages = languages.splitToTags(","),
            publisher = trimmedPublisher.ifEmpty { null },
            publishedAt = parsePubdateMillis(pubdate),
            rating = rating.takeIf { it > 0 },
            descriptionHTML = trimmedComments.ifEmpty { null },
        )
    }

    /** Factories and field helpers. */
    companion object Factory {
        private val TITLE_ALIASES = listOf("title", "book_title")
        private val AUTHOR_ALIASES = listOf("authors", "author_name")
        private val COMMENT_ALIASES = listOf("comments", "description")

        /**
         * Three-letter ISO 639 code -> two-letter ISO 639-1 code, derived from the JVM's own
         * locale data. Only codes with a non-empty three-letter form are included.
         */
        private val LANGUAGE_MAP: Map<String, String> by lazy {
            // Locale.iso3Language throws MissingResourceException for codes with no three-letter
            // form; runCatching drops those codes. A typical entry is "eng" to "en".
            Locale.getISOLanguages()
                .mapNotNull { code ->
                    val iso3 = runCatching { Locale(code).isO3Language }.getOrNull()
                    if (iso3.isNullOrEmpty()) null else iso3 to code
                }.toMap()
        }

        /**
         * Parses the book edit form out of a book page. Only forms with a title field count;
         * the form with id `book_edit_frm` is preferred, else the first candidate.
         */
        fun fromOpf(html: String): BookMetadata? {
            val candidates =
                HtmlFormParser.parseForms(html).filter { (_, fields) ->
                    fields.any { it.name in TITLE_ALIASES }
                }
            val form =
                candidates.firstOrNull { (attrs, _) -> attrs["id"] == "book_edit_frm" }
                    ?: candidates.firstOrNull()
                    ?: return null
            return BookMetadata(form.second)
        }

        /**
         * Builds a form from an existing record, including an empty `cover_url`. [identifiers]
         * defaults to the record's own identifiers.
         */
        fun fromRecord(
            record: BookRecord,
            identifiers: List<BookIdentifier> = record.identifiers.map { BookIdentifier(it.key, it.value) },
        ): BookMetadata {
            val fields =
                listOf(
                    "title" to record.title,
                    "authors" to record.authors.joinToString(" & "),
                    "tags" to record.tags.joinToString(", "),
                    "series" to (record.series ?: ""),
                    "series_index" to (record.seriesIndex?.let { formatSeriesIndex(it) } ?: "1"),
                    "pubdate" to (record.publishedAt?.let { formatDate(it) } ?: ""),
                    "publisher" to (record.publisher ?: ""),
                    "languages" to record.languages.joinToString(", "),
                    "rating" to (record.rating?.toString() ?: ""),
                    "cover_url" to "",
                    "comments" to (record.descriptionHTML ?: ""),
                )
            // With no identifier fields yet, the pairs land just before `cover_url`, after
            // `rating`.
            return BookMetadata(fields.map { (name, value) -> HTMLFormField(name, value) })
                .also { it.setIdentifiers(identifiers) }
        }

        /**
         * Serializes the normalized [metadata], merged into [record], together with its
         * identifiers.
         */
        fun toJson(
            metadata: BookMetadata,
            record: BookRecord,
        ): JsonObject = CalibreClient.toJson(metadata.normalizedCopy().mergeIntoRecord(record), metadata.getIdentifiers())

        /**
         * Turns a language code (e.g. `en`, `eng`, `en_US`) into its English display name;
         * returns [code] unchanged when no name is known.
         */
        fun normalizeLanguage(code: String): String {
            // Region and script parts are cut off first. "en_US" becomes "en", and "eng" is looked
            // up to "en".
            val key = code.trim().replace('_', '-').substringBefore('-').lowercase()
            val iso1 = LANGUAGE_MAP[key] ?: key
            val name = Locale.forLanguageTag(iso1).getDisplayLanguage(Locale.ENGLISH)
            // getDisplayLanguage returns the code itself when it knows no name, so that case
            // returns the caller's original code.
            return if (name.isNotEmpty() && name != iso1) name else code
        }

        /**
         * Normalizes the leading digits-and-dashes part of [value] to `YYYY-MM-DD`, with a
         * missing month or day taken as 1. Returns `null` when it has no such part, more than
         * three components, or an out-of-range year, month or day.
         */
        fun normalizePubdate(value: String): String? {
            // Only the leading run of digits and dashes is read. "2019-03-15T10:00" gives
            // "2019-03-15", "2019-3" gives "2019-03-01", and "2019--05" gives "2019-05-01" because
            // empty pieces are dropped.
            val trailing = value.trim().takeWhile { it.isDigit() || it == '-' }
            if (trailing.isEmpty()) return null
            // A component too large for Int makes toIntOrNull null, which returns null from the
            // whole function.
            val components = trailing.split('-').filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: return null }
            if (components.isEmpty() || components.size > 3) return null
            val year = components.getOrNull(0) ?: return null
            if (year !in 1..9999) return null
            val month = components.getOrElse(1) { 1 }
            if (month !in 1..12) return null
            val day = components.getOrElse(2) { 1 }
            if (day !in 1..31) return null
            return "%04d-%02d-%02d".format(Locale.ROOT, year, month, day)
        }

        /** Midnight UTC of the normalized pubdate in epoch millis, or `null` if it doesn't parse. */
        fun parsePubdateMillis(value: String): Long? =
            normalizePubdate(value.take(10))?.let { normalized ->
                runCatching {
                    // normalizePubdate accepts any day from 1 to 31 in any month, so "2019-02-31"
                    // reaches this point; LocalDate.parse rejects it and runCatching turns that
                    // into null. Only the first ten characters are read, so "2019-03-15T10:00"
                    // still parses.
                    LocalDate
                        .parse(normalized)
                        .atStartOfDay(ZoneOffset.UTC)
                        .toInstant()
                        .toEpochMilli()
                }.getOrNull()
            }

        /** Whole numbers are written without a decimal point. */
        private fun formatSeriesIndex(value: Double): String =
            if (value == kotlin.math.round(value) && kotlin.math.abs(value) < 1e15) {
                // The 1e15 bound keeps toLong exact. 2.0 is written "2" and 2.5 stays "2.5".
                value.toLong().toString()
            } else {
                value.toString()
            }

        /**
         * Uses UTC so it reads dates the same way parsePubdateMillis writes them: midnight UTC
         * maps back to the same date.
         */
        private fun formatDate(millis: Long): String =
            Instant
                .ofEpochMilli(millis)
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
                .toString()

        /**
         * Empty pieces are dropped, so "a, ,b" gives [a, b] and "" gives an empty list.
         */
        private fun String.splitToTags(separator: String): List<String> =
            split(separator).map { it.trim() }.filter { it.isNotEmpty() }

        private fun mergeTags(
            existing: String,
            additions: List<String>,
        ): String {
            val current = existing.splitToTags(",").toMutableList()
            for (addition in additions) {
                // Checked against the growing list, so duplicates within additions are dropped
                // too. Matching ignores case and keeps the existing spelling.
                if (current.none { it.equals(addition, ignoreCase = true) }) current += addition
            }
            return current.joinToString(", ")
        }
    }
}
