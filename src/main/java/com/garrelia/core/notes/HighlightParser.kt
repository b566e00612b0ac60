/*
 * Turns highlight exports into ClippingsParser.Entry lists from three sources: delimited CSV text
 * with a header row, Markdown with blockquotes, and Notion block JSON. For CSV, parseCsv splits
 * the text into rows, isHighlightsCsv checks the header, and parseCsvHighlights maps columns by
 * header name and converts dates with parseTimestamp. The Markdown and Notion parsers keep a
 * pending quote and its note lines, and add them to the results whenever a boundary is met, with
 * one last flush after the loop. All parsing state lives in locals of each call; the object itself
 * holds only the pattern list.
 */
package com.garrelia.core.notes

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

object HighlightParser {

    /**
     * Tries each parser in turn and returns the first success as epoch milliseconds, or null for
     * blank or unparseable text; only spaces and tabs are trimmed.
     */
    fun parseTimestamp(text: String): Long? {
        val s = text.trim(' ', '\t')
        if (s.isEmpty()) return null
        // ISO 8601 with offset, then a plain ISO instant.
        try { return OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Throwable) {}
        try { return Instant.parse(s).toEpochMilli() } catch (_: Throwable) {}
        // Each pattern is tried as offset, local date-time and date, so a bare yyyy-MM-dd value
        // fails the first two and lands on midnight UTC; catching Throwable lets any failure fall
        // through to the next attempt.
        for (pattern in dateFormats) {
            val fmt = DateTimeFormatter.ofPattern(pattern)
            try { return OffsetDateTime.parse(s, fmt).toInstant().toEpochMilli() } catch (_: Throwable) {}
            try { return LocalDateTime.parse(s, fmt).toInstant(ZoneOffset.UTC).toEpochMilli() } catch (_: Throwable) {}
            try { return LocalDate.parse(s, fmt).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() } catch (_: Throwable) {}
        }
        return null
    }
    /**
     * Values without an offset are read as UTC by the callers of these patterns, not by the
     * patterns themselves.
     */
    private val dateFormats = listOf(
        "yyyy-MM-dd HH:mm:ssXXX",   // date and time with offset
        "yyyy-MM-dd HH:mm:ss",      // date and time without offset
        "yyyy-MM-dd'T'HH:mm:ssXXX", // ISO 8601
        "yyyy-MM-dd",               // plain date
    )

    /** A quote collected from a Markdown file, with its optional note. */
    data class Found(val quote: String, val note: String?)

    // ── CSV row parser ────────────────────────────────────────────────────────

    fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val field = StringBuilder()
        var inQuotes = false
        var i = 0
        // The appended newline makes the last row end like every other, so input without a
        // trailing newline still emits its final row.
        val input = (if (text.startsWith("\uFEFF")) text.substring(1) else text)
            .replace("\r\n", "\n") + "\n"  // normalise to plain LF, keep newlines inside quotes

        while (i < input.length) {
            val ch = input[i]
            when {
                inQuotes -> when {
                    // Inside quotes a doubled quote yields one literal quote, and the extra
                    // increment skips its second character.
                    ch == '"' && i + 1 < input.length && input[i + 1] == '"' -> {
                        field.append('"'); i++
                    }
                    ch == '"' -> inQuotes = false
                    else -> field.append(ch)
                }
                // A quote outside quoted mode opens it even mid-field; the quote characters
                // themselves are never stored.
                ch == '"' -> inQuotes = true
                ch == ',' -> { row.add(field.toString()); field.clear() }
                // A lone carriage return also ends a row, while newlines inside quotes stay in the
                // field. If a quote is never closed, the remaining text stays in the field and is
                // not added to any row.
                ch == '\n' || ch == '\r' -> {
                    row.add(field.toString()); field.clear()
                    // A row with one empty field is a blank line and is skipped, so the extra
                    // newline after input that already ends in one adds nothing.
                    if (row.size != 1 || row[0].isNotEmpty()) rows.add(row)
                    row = mutableListOf()
                }
                else -> field.append(ch)
            }
            i++
        }
        return rows
    }

    // ── Highlights CSV detection ──────────────────────────────────────────────

    fun isHighlightsCsv(text: String): Boolean {
        // Only the first 2000 graphemes are parsed, which is enough for the header; a match needs
        // a highlight column plus a title column.
        val firstLine = parseCsv(TextUtils.truncateToGraphemes(text, 2000)).firstOrNull() ?: return false
        val headers = firstLine.map { it.trim(' ', '\t').lowercase() }
        return "highlight" in headers && ("book title" in headers || "title" in headers)
    }

    // ── Highlights CSV parser ─────────────────────────────────────────────────

    fun parseCsvHighlights(text: String): List<ClippingsParser.Entry> {
        val rows = parseCsv(text)
        val headerRow = rows.firstOrNull() ?: return emptyList()
        val headers = headerRow.map { it.trim(' ', '\t').lowercase() }

        // Names are tried in the given order, so "book title" is used over "title" when both
        // exist.
        fun col(vararg names: String): Int? {
            for (n in names) headers.indexOf(n).let { if (it >= 0) return it }
            return null
        }
        // Without a title or highlight column no row can form an entry, so the whole file yields
        // nothing.
        val titleCol      = col("book title", "title")                                  ?: return emptyList()
        val authorCol     = col("book author", "author")
        val highlightCol  = col("highlight")                                             ?: return emptyList()
        val noteCol       = col("note")
        val locationCol   = col("location")
        val dateCol       = col("highlighted at", "date")

        // Returns null for an absent column, a row too short to reach it, or a value that is empty
        // after trimming.
        fun get(fields: List<String>, idx: Int?): String? =
            idx?.let { fields.getOrNull(it)?.let { v -> TextUtils.trim(v) }?.takeIf { v -> v.isNotEmpty() } }

        // Rows lacking a title or quote are dropped. A location such as "1234" becomes the range
        // 1234..1234, and non-numeric text becomes null.
        return rows.drop(1).mapNotNull { row ->
            val title = get(row, titleCol) ?: return@mapNotNull null
            val quote = get(row, highlightCol) ?: return@mapNotNull null
            ClippingsParser.Entry(
                title         = title,
                author        = get(row, authorCol),
                quote         = quote,
                note          = get(row, noteCol),
                page          = null,
                location      = get(row, locationCol)?.toIntOrNull()?.let { it..it },
                added         = get(row, dateCol)?.let { parseTimestamp(it) }
            )
        }
    }

    // ── Markdown parser ───────────────────────────────────────────────────────

    fun parseMarkdown(text: String, fileName: String?): List<ClippingsParser.Entry> {
        var title: String? = null
        var author: String? = null
        var rawLines = text.replace("\r\n", "\n").split("\n")

        // Optional YAML frontmatter (--- … ---)
        if (rawLines.firstOrNull()?.trim(' ', '\t') == "---") {
            // The index is found in the list without its first line, so one is added to point back
            // into rawLines: "---", "title: X", "---" gives end 2.
            val end = rawLines.drop(1).indexOfFirst { it.trim(' ', '\t') == "---" }.let { if (it < 0) -1 else it + 1 }
            if (end > 0) {
                // Only the first colon splits key from value, so values may contain colons;
                // surrounding quote marks are removed.
                for (i in 1 until end) {
                    val colon = rawLines[i].indexOf(':').takeIf { it >= 0 } ?: continue
                    val k = rawLines[i].substring(0, colon).trim(' ', '\t')
                    val v = rawLines[i].substring(colon + 1).trim(' ', '\t').trim('"', '\'')
                    if (k.isEmpty() && v.isEmpty()) continue
                    when (k.lowercase()) {
                        "title"              -> title  = v
                        "author", "authors"  -> author = v
                    }
                }
                // Keeps only the lines after the closing delimiter; with no closing delimiter the
                // whole text, opening "---" included, is parsed as body.
                rawLines = rawLines.subList(end + 1, rawLines.size)
            }
        }

        val results = mutableListOf<Found>()

        val blockQuoteLines = mutableListOf<String>()
        val noteLines = mutableListOf<String>()
        var sawH1 = false

        // Joins the pending quote lines; when the quote is empty, any note collected with it is
        // discarded.
        fun flush() {
            val quote = TextUtils.trim(blockQuoteLines.joinToString("\n"))
            val note  = TextUtils.trim(noteLines.joinToString("\n"))
            if (quote.isNotEmpty()) {
                results.add(Found(quote, note.ifEmpty { null }))
            }
            blockQuoteLines.clear()
            noteLines.clear()
        }

        for (rawLine in rawLines) {
            val line = rawLine.trim(' ', '\t')
            when {
                // First h1 → book title
                line.startsWith("# ") && !sawH1 -> {
                    sawH1 = true
                    if (title == null) title = line.substring(2).trim(' ', '\t')
                }
                // Any other heading → flush
                line.startsWith("#") -> flush()
                // Blockquote line
                line.startsWith(">") -> {
                    // Consecutive ">" lines join into one quote; a ">" line that follows note
                    // lines starts a new highlight.
                    if (noteLines.isNotEmpty()) { // new quote after a note → flush previous
                        flush()
                    }
                    blockQuoteLines.add(line.substring(1).trim(' ', '\t'))
                }
                // Italic author attribution (after h1, before any blockquote)
                results.isEmpty() && blockQuoteLines.isEmpty()
                        && line.startsWith("*") && line.endsWith("*") && author == null && sawH1 -> {
                    // Taken as author only after the first h1, before any quote, and when
                    // frontmatter gave no author.
                    author = line.trim('*', '_', ' ')
                }
                // Attribution line, horizontal rule or italic line after a quote → flush
                line.startsWith("\u2014 ") || line.startsWith("-- ") || line == "---"
                        || (line.startsWith("*") && line.endsWith("*") && blockQuoteLines.isNotEmpty() && noteLines.isEmpty()) -> {
                    // Ends the current highlight; these lines are never stored as quote or note
                    // text.
                    if (blockQuoteLines.isNotEmpty()) flush()
                }
                // Free text → annotation note
                line.isNotEmpty() && blockQuoteLines.isNotEmpty() -> noteLines.add(line)
            }
        }
        // Emits the highlight still pending at the end of the text.
        flush()

        // Title fallback: file name without directory and extension
        val bookTitle = title
            ?: fileName?.substringAfterLast('/')?.let { name ->
                val dot = name.lastIndexOf('.')
                // The dot > 0 check keeps a name like ".notes" whole; "dir/My Book.md" becomes "My
                // Book".
                if (dot > 0) name.substring(0, dot) else name
            }
            ?: "Highlights"

        // Location is the zero-based position of the highlight in the file.
        return results.mapIndexed { i, found ->
            ClippingsParser.Entry(
                title        = bookTitle,
                author       = author,
                quote        = found.quote,
                note         = found.note,
                page         = null,
                location     = i..i,
                added        = null
            )
        }
    }

    // ── Notion page blocks parser ─────────────────────────────────────────────

    fun parseNotionBlocks(blocks: List<JsonObject>, fallbackTitle: String): List<ClippingsParser.Entry> {
        // fallbackTitle is typically "Book Title — Author"
        val em = " \u2014 " // " — "
        // Text after the first separator is rejoined, so "A — B — C" gives title "A" and author "B
        // — C"; with no separator the author is null.
        val parts   = fallbackTitle.split(em)
        val title   = parts.firstOrNull()?.trim(' ', '\t') ?: fallbackTitle
        val author  = if (parts.size > 1) parts.drop(1).joinToString(em).trim(' ', '\t') else null

        val results = mutableListOf<ClippingsParser.Entry>()
        var pendingQuote: String? = null
        var pendingNote = mutableListOf<String>()

        fun flush() {
            val q = pendingQuote
            if (!q.isNullOrEmpty()) {
                val n = TextUtils.trim(pendingNote.joinToString("\n")).takeIf { it.isNotEmpty() }
                // Location is the count of entries so far, giving consecutive zero-based indices
                // among emitted highlights.
                results.add(ClippingsParser.Entry(title, author, q, n, null, results.size..results.size, null))
            }
            pendingQuote = null
            pendingNote  = mutableListOf()
        }

        for (block in blocks) {
            // Blocks without a string type are skipped.
            val type = TextUtils.primitiveString(block["type"]) ?: continue
            when {
                // A heading ends the current highlight; the next quote block starts a new one.
                type == "heading_1" || type == "heading_2" || type == "heading_3" -> {
                    flush()
                }
                // Each blockquote starts a new highlight
                type == "quote" -> {
                    flush()
                    // A quote block with no text leaves an empty string, which the next flush
                    // drops.
                    pendingQuote = block.plainText()
                }
                // An all-gray paragraph ends the current highlight; other paragraphs after a quote are its note
                type == "paragraph" -> {
                    // A gray paragraph only closes the highlight; its own text is not kept.
                    val isNote = block.isAllGray()
                    when {
                        isNote                   -> flush()
                        // Paragraphs before any quote, or after a heading or gray paragraph, are
                        // ignored because no quote is pending.
                        pendingQuote != null     -> pendingNote.add(block.plainText())
                    }
                }
            }
        }
        flush()
        return results
    }

    // ── Notion block helpers ──────────────────────────────────────────────────

    private fun JsonObject.getRichText(): List<JsonObject>? {
        // Rich text sits under a key named after the block type, as in
        // block["quote"]["rich_text"]; array items that are not objects are dropped.
        val type         = TextUtils.primitiveString(get("type")) ?: return null
        val content      = get(type) as? JsonObject ?: return null
        val richTextArr  = content["rich_text"] as? JsonArray ?: return null
        return richTextArr.filterIsInstance<JsonObject>()
    }

    private fun JsonObject.plainText(): String =
        getRichText()?.mapNotNull { rt ->
            TextUtils.primitiveString(rt["plain_text"]) ?: run {
                val text = rt["text"] as? JsonObject
                TextUtils.primitiveString(text?.get("content"))
            }
        }?.joinToString("") ?: ""

    private fun JsonObject.isAllGray(): Boolean {
        val items = getRichText() ?: return false
        // A block with no spans is not gray, so an empty paragraph after a quote is added to its
        // note and removed later by trimming.
        return items.isNotEmpty() && items.all { rt ->
            val ann = rt["annotations"] as? JsonObject
            TextUtils.primitiveString(ann?.get("color")) == "gray"
        }
    }
}
