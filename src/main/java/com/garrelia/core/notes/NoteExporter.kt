/*
 * Turns one book's notes, or a list of books, into four export formats: a Markdown document with
 * YAML frontmatter, a CSV table, a list of highlight JSON objects, and Notion page JSON with block
 * batches. The Markdown and Notion paths walk notes in list order and emit a chapter heading only
 * when the chapter changes. The CSV and JSON paths skip notes with no text and number each row by
 * the note's list position. Each date goes through the two shared UTC formatters, so output does
 * not depend on the device time zone or locale. extractPageId turns user input into the page id
 * that toNotionPage expects.
 */
package com.garrelia.core.notes

import com.garrelia.core.model.author
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Exports a book's notes as Markdown, CSV, highlight JSON and Notion blocks.
 */
object NoteExporter {
    /**
     * Fixed to UTC and Locale.ROOT so the same millis always give the same text; the formatters
     * are immutable, so the shared object can use them from any thread.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT).withZone(ZoneOffset.UTC)
    private val timestampFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).withZone(ZoneOffset.UTC)

    fun formatDate(millis: Long): String = dateFormatter.format(Instant.ofEpochMilli(millis))
    fun formatTimestamp(millis: Long): String = timestampFormatter.format(Instant.ofEpochMilli(millis))

    // ───────────────────────────────── Markdown ─────────────────────────────────

    /** `now` is the export date written to the frontmatter. */
    fun toMarkdown(book: ExportedBook, now: Long = System.currentTimeMillis()): String {
        // Lines are collected and joined with "\n" at the end, and a final newline is added so the
        // file ends cleanly.
        val out = mutableListOf("---", "title: ${yamlScalar(book.title)}")
        // Frontmatter strings go through yamlScalar so quotes or backslashes in a title cannot
        // break the YAML.
        if (book.authors.isNotEmpty()) out += "author: ${yamlScalar(book.joinedAuthors)}"
        out += "source: Calibre Reader"
        out += "highlights: ${book.notes.size}"
        out += "exported: ${formatDate(now)}"
        out += "tags: [books, highlights]"
        out += "---"
        out += ""
        out += "# ${book.title}"
        if (book.authors.isNotEmpty()) out += "*${book.joinedAuthors}*"

        // A chapter heading is written whenever the chapter changes between notes.
        var lastSection: String? = null
        for (note in book.notes) {
            // A null chapter adds no heading and leaves lastSection as it was, so the same chapter
            // resuming after an untitled note is not repeated.
            val chapter = book.chapterTitleFor(note)
            if (chapter != null && chapter != lastSection) {
                lastSection = chapter
                out += ""
                out += "## $chapter"
            }
            out += ""
            val quote = note.quote?.cleanText()
            // Each quote line gets its own "> " prefix so a multi-line quote stays one Markdown
            // blockquote.
            if (!quote.isNullOrEmpty()) quote.splitLines().forEach { out += "> $it" }
            val noteText = note.text.cleanText()
            if (noteText.isNotEmpty()) {
                // The blank line keeps the comment from joining the blockquote above it.
                if (!note.quote.isNullOrEmpty()) out += ""
                out += noteText
            }
            // The date is always present, while location and author are added only when known, so
            // the line has one to three parts joined by " · ".
            val meta = buildList {
                note.locationLabel?.let { add(it) }
                add(formatDate(note.createdAt))
                note.author?.name?.let { add(it) }
            }
            out += ""
            out += "— ${meta.joinToString(" · ")}"
        }
        return out.joinToString("\n") + "\n"
    }

    /** File name from the book title with reserved, line-break and control characters blanked out. */
    fun buildFileName(book: ExportedBook, extension: String = "md"): String {
        val cleaned = book.title
            .map {
                // Path separators, characters that Markdown or file systems reserve, and every
                // line-break or control character become spaces rather than being dropped, so word
                // breaks survive.
                if (it in "/\\:*?\"<>|#^[]" || it == '\n' || it == '\r' || it == '\u0085' ||
                    it == '\u2028' || it == '\u2029' || it.isISOControl()
                ) ' ' else it
            }
            .joinToString("")
            .trim(' ', '\t')
        // A title made only of blanked characters trims to empty and falls back, giving
        // "Highlights.md".
        val base = cleaned.ifEmpty { "Highlights" }
        // The 120-grapheme limit applies to the base name only, so the extension is never cut off.
        return base.truncateToGraphemes(120) + ".$extension"
    }

    // ─────────────────────────────────── CSV ────────────────────────────────────

    fun toCsv(books: List<ExportedBook>): String {
        // RFC 4180 style: a header row, CRLF row endings and a trailing CRLF.
        val rows = mutableListOf("Highlight,Title,Author,URL,Note,Location,Date")
        for (book in books) {
            book.notes.forEachIndexed { index, note ->
                val quote = note.quote?.cleanText() ?: ""
                val comment = note.text.cleanText()
                // A note with no quote uses its comment as the passage, and the Note column is
                // then left empty so the text is not written twice.
                val passage = quote.ifEmpty { comment }
                // Skipped notes still use up an index, so locations can have gaps, e.g. notes 1
                // and 3 when note 2 is empty.
                if (passage.isEmpty()) return@forEachIndexed
                rows += listOf(
                    passage.truncateToGraphemes(8191).csvEscape(),
                    book.title.csvEscape(),
                    book.joinedAuthors.csvEscape(),
                    "",
                    (if (quote.isEmpty()) "" else comment).csvEscape(),
                    (index + 1).toString(),
                    formatTimestamp(note.createdAt),
                ).joinToString(",")
            }
        }
        return rows.joinToString("\r\n") + "\r\n"
    }

    // ─────────────────────────────── Highlight JSON ─────────────────────────────

    fun toHighlightJson(books: List<ExportedBook>): List<JsonObject> {
        val highlights = mutableListOf<JsonObject>()
        for (book in books) {
            book.notes.forEachIndexed { index, note ->
                val quote = note.quote?.cleanText() ?: ""
                val comment = note.text.cleanText()
                // Same passage rule as the CSV: the quote wins, otherwise the comment.
                val passage = quote.ifEmpty { comment }
                if (passage.isEmpty()) return@forEachIndexed
                highlights += JsonObject(
                    buildMap<String, JsonElement> {
                        put("text", JsonPrimitive(passage.truncateToGraphemes(8191)))
                        put("title", JsonPrimitive(book.title))
                        put("source_type", JsonPrimitive("calibre_reader"))
                        put("category", JsonPrimitive("books"))
                        // Location is the note's 1-based list position, which is why location_type
                        // is "order".
                        put("location", JsonPrimitive(index + 1))
                        put("location_type", JsonPrimitive("order"))
                        put("highlighted_at", JsonPrimitive(formatTimestamp(note.createdAt)))
                        if (book.authors.isNotEmpty()) put("author", JsonPrimitive(book.joinedAuthors))
                        // The comment is a separate note only when the highlight itself is the quote.
                        if (quote.isNotEmpty() && comment.isNotEmpty()) {
                            put("note", JsonPrimitive(comment.truncateToGraphemes(8191)))
                        }
                    },
                )
            }
        }
        return highlights
    }

    // ──────────────────────────────────── Notion ────────────────────────────────

    data class NotionPage(val page: ByteArray, val more: List<List<JsonObject>>)

    /** Splits text into Notion rich-text objects of at most 2000 graphemes each. */
    fun String.toNotionRichText(): List<JsonObject> {
        /**
         * Each loop turns the next chunk of up to 2000 graphemes into one text object, so a
         * 4500-grapheme string gives three objects.
         */
        val parts = mutableListOf<JsonObject>()
        var rest = this
        while (rest.isNotEmpty()) {
            val chunk = rest.truncateToGraphemes(2000)
            parts += JsonObject(
                mapOf(
                    "type" to JsonPrimitive("text"),
                    "text" to JsonObject(mapOf("content" to JsonPrimitive(chunk))),
                ),
            )
            // The chunk is a prefix of rest, so dropping its char length moves on to the next
            // chunk.
            rest = rest.substring(chunk.length)
        }
        return parts
    }

    /**
     * The payload sits under a key named after the block type, e.g. a "quote" block carries
     * {"quote":{"rich_text":[...]}}.
     */
    private fun block(type: String, richText: List<JsonObject>): JsonObject =
        JsonObject(
            mapOf(
                "object" to JsonPrimitive("block"),
                "type" to JsonPrimitive(type),
                type to JsonObject(mapOf("rich_text" to JsonArray(richText))),
            ),
        )

    /**
     * Notion blocks for the book's notes: chapter headings, quotes, comments and a
     * metadata line per note.
     */
    fun toNotionBlocks(book: ExportedBook): List<JsonObject> {
        val blocks = mutableListOf<JsonObject>()

        var lastSection: String? = null
        for (note in book.notes) {
            val chapter = book.chapterTitleFor(note)
            if (chapter != null && chapter != lastSection) {
                lastSection = chapter
                // Headings go through the same splitting, so a long chapter title still stays
                // within the rich-text size limit.
                blocks += block("heading_2", chapter.toNotionRichText())
            }
            val quote = note.quote?.cleanText()
            if (!quote.isNullOrEmpty()) blocks += block("quote", quote.toNotionRichText())
            val comment = note.text.cleanText()
            if (comment.isNotEmpty()) blocks += block("paragraph", comment.toNotionRichText())
            val meta = buildList {
                note.locationLabel?.let { add(it) }
                add(formatDate(note.createdAt))
                note.author?.name?.let { add(it) }
            }
            // The metadata line is split like any other text, and each resulting object also gets
            // the gray italic annotations.
            blocks += block(
                "paragraph",
                meta.joinToString(" · ").toNotionRichText().map {
                    // Metadata line is shown in gray italics.
                    JsonObject(
                        it + ("annotations" to JsonObject(mapOf("color" to JsonPrimitive("gray"), "italic" to JsonPrimitive(true)))),
                    )
                },
            )
        }
        return blocks
    }

    /** Title in the page's own `title` property - never stored as block text. */
    fun toNotionPage(book: ExportedBook, pageId: String): NotionPage {
        val blocks = toNotionBlocks(book)
        var title = book.title
        // Authors follow the title after an em dash, and the combined string becomes the page
        // title property.
        if (book.authors.isNotEmpty()) title += " — ${book.joinedAuthors}"

        // The first 100 blocks go with the page; the rest are returned in batches of 100.
        val first = blocks.take(100)
        // With 250 blocks the start indices are 100 and 200, giving batches 100–199 and 200–249;
        // at 100 blocks or fewer, more is empty.
        val more = (100 until blocks.size step 100).map { blocks.subList(it, minOf(it + 100, blocks.size)) }
        val page = JsonObject(
            mapOf(
                "parent" to JsonObject(mapOf("page_id" to JsonPrimitive(pageId))),
                "properties" to JsonObject(
                    mapOf(
                        "title" to JsonObject(
                            mapOf("title" to JsonArray(title.toNotionRichText())),
                        ),
                    ),
                ),
                "children" to JsonArray(first),
            ),
        )
        // The page body is serialized compact and encoded as UTF-8, while the remaining batches
        // are returned as JSON objects.
        val bytes = JsonFormatter.format(page, pretty = false).toByteArray(Charsets.UTF_8)
        return NotionPage(bytes, more)
    }

    /**
     * Accepts a full page URL or a bare id: the path is split on `/`, `?` and `#`, and the
     * last segment that ends in 32 hex digits (hyphens ignored) becomes a canonical UUID.
     */
    fun extractPageId(input: String): String? {
        val hexDigits = "0123456789abcdefABCDEF"
        val raw = input.trim()
            .split('/', '?', '#')
            .filter { it.isNotEmpty() }
            .asReversed()
            .firstNotNullOfOrNull { segment ->
                val hex = segment.replace("-", "")
                if (hex.length >= 32) {
                    // Only the last 32 characters after hyphen removal are checked, so a
                    // slug-prefixed segment such as "Reading-Notes-" followed by 32 hex digits
                    // still yields the id.
                    hex.takeLast(32).takeIf { id -> id.all { it in hexDigits } }
                } else {
                    null
                }
            } ?: return null
        val h = raw.lowercase()
        // Lower-cased and split 8-4-4-4-12, so hyphenated and bare forms of the same id give the
        // same string.
        return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-${h.substring(16, 20)}-${h.substring(20)}"
    }

    // ────────────────────────────────── helpers ─────────────────────────────────

    /** Double-quoted scalar for the YAML frontmatter. */
    private fun yamlScalar(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * Fields with commas, quotes, or any kind of line or page break are wrapped in quotes with
     * inner quotes doubled, e.g. a"b becomes "a""b", and all other fields pass through unchanged.
     */
    private fun String.csvEscape(): String =
        if (any { it == ',' || it == '"' || it == '\n' || it == '\r' || it == '\u0085' || it == '\u2028' || it == '\u2029' || it.code == 0x0B || it.code == 0x0C }) "\"${replace("\"", "\"\"")}\"" else this
}
