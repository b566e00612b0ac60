/*
 * Parses OPDS/Atom feed bytes into an OPDSFeed holding a feed title, a resolved next-page URL and
 * entries. `parse` runs a SAX parser with FeedHandler, which keeps a stack of element names and
 * fills one mutable EntryDraft per `entry`. When an `entry` closes, the draft is converted by
 * `toEntry`. Text inside an entry's `content` element skips normal field handling and is collected
 * as paragraphs or trimmed lines. `toEntry` then pulls rating and series out of those lines and
 * picks the description.
 */
package com.garrelia.core.opds

import java.io.ByteArrayInputStream
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

class OpdsParser {

    /**
     * Thrown by `parse` only when the SAX parse fails before any entry has been collected.
     */
    class OpdsParseException(message: String) : Exception(message)

    companion object FeedUtils {

        /** Parses an Atom/OPDS `updated`/`published` timestamp to epoch millis. */
        fun parseDate(value: String): Long? {
            // Formats are tried in order: offset date-time such as `2020-05-01T10:00:00+02:00`,
            // then a UTC instant ending in `Z`, then the first ten characters read as a date at
            // UTC midnight; if all fail the result is null.
            if (value.isEmpty()) return null
            return try {
                OffsetDateTime.parse(value).toInstant()
            } catch (e: Throwable) {
                try {
                    Instant.parse(value)
                } catch (e: Throwable) {
                    try {
                        LocalDate.parse(value.take(10)).atStartOfDay().toInstant(ZoneOffset.UTC)
                    } catch (e: Throwable) {
                        null
                    }
                }
            }?.takeIf { it.atZone(ZoneOffset.UTC).year >= 200 }?.toEpochMilli()

        }

        /**
         * Splits a Calibre series value such as `Series Name [3]` into the series name and its
         * index. Without a bracketed index the whole trimmed value is the name.
         */
        fun parseSeries(raw: String): Pair<String?, Double?> {
            // For example `Foundation [2.5]` gives ("Foundation", 2.5) and `Foundation [x]` gives
            // ("Foundation", null); only the last bracket counts, so `A [1] [2]` gives ("A [1]",
            // 2.0).
            val s = raw.trim()
            if (s.isEmpty()) return Pair(null, null)

            if (s.endsWith("]")) {
                val openBracket = s.lastIndexOf('[')
                // A value starting with `[`, such as `[3]`, has its bracket at index 0 and is kept
                // whole as the name.
                if (openBracket > 0) {
                    val name = s.substring(0, openBracket).trim()
                    val indexStr = s.substring(openBracket + 1, s.length - 1).trim()
                    if (name.isNotEmpty()) {
                        return Pair(name, indexStr.toDoubleOrNull())
                    }
                }
            }
            return Pair(s, null)
        }

        /**
         * Converts an [EntryDraft] — raw handler accumulation — into an immutable [OPDSEntry],
         * applying the rating/series/tags parsing to the content lines and falling back from
         * paragraphs to content lines to summary for the description.
         */
        private fun toEntry(draft: EntryDraft): OPDSEntry {
            var rating: Int? = null
            var series: String? = null
            var seriesIndex: Double? = null
            val descriptionLines = mutableListOf<String>()

            for (line in draft.contentLines) {
                when {
                    line.startsWith("RATING:") -> {
                        // Rating is the count of ★ characters, capped at 5; a line without stars
                        // leaves any earlier rating unchanged.
                        val stars = line.count { it == '★' }
                        if (stars > 0) rating = minOf(stars, 5)
                    }

                    line.startsWith("SERIES:") -> {
                        val raw = line.removePrefix("SERIES:")
                        val parsed = parseSeries(raw)
                        // A later SERIES line overwrites an earlier one.
                        series = parsed.first
                        seriesIndex = parsed.second
                    }

                    line.startsWith("TAGS:") -> {}

                    else -> descriptionLines.add(line)
                }
            }

            // Paragraphs win over plain content lines; a blank result falls back to the summary,
            // and an empty summary ends as null.
            var description: String? =
                if (draft.paragraphs.isNotEmpty()) draft.paragraphs.joinToString("\n") else descriptionLines.joinToString(
                    "\n"
                )
            if (description.isNullOrEmpty()) description = draft.summary
            if (description.isNullOrEmpty()) description = null

            // An entry without an id gets a random UUID, so its id differs between parses of the
            // same bytes.
            val id = draft.id.ifEmpty { UUID.randomUUID().toString() }

            return OPDSEntry(
                id = id,
                title = draft.title,
                authors = draft.authors.toList(),
                categories = draft.categories.toList(),
                languages = draft.languages.toList(),
                publisher = draft.publisher,
                updated = draft.updated,
                published = draft.published,
                summary = description,
                series = series,
                seriesIndex = seriesIndex,
                rating = rating,
                links = draft.links.toList()
            )
        }

    }

    /**
     * Mutable accumulator for one entry between its start and end tags; its lists are copied with
     * `toList` when converted.
     */
    private class EntryDraft {
        var id: String = ""
        var title: String = ""
        val authors: MutableList<String> = ArrayList()
        val categories: MutableList<String> = ArrayList()
        val languages: MutableList<String> = ArrayList()
        var publisher: String? = null
        var updated: Long? = null
        var published: Long? = null
        var summary: String? = null
        val contentLines: MutableList<String> = ArrayList()
        val paragraphs: MutableList<String> = ArrayList()
        val links: MutableList<OPDSLink> = ArrayList()
    }

    private class FeedHandler(private val baseUrl: String?) : DefaultHandler() {
        var title: String? = null
            private set
        var nextUrl: String? = null
            private set
        val entries: MutableList<OPDSEntry> = mutableListOf()

        /**
         * Non-null only between an `entry` start tag and its end tag.
         */
        private var currentEntry: EntryDraft? = null
        /**
         * Holds character data since the last element boundary or flush.
         */
        private val textBuffer = StringBuilder()
        /**
         * Stack of short element names; its size is the current depth.
         */
        private val elementPath = mutableListOf<String>()
        /**
         * Stack size at which the outermost `content` of the current entry opened; non-null means
         * text is being captured.
         */
        private var contentDepth: Int? = null
        /**
         * Depth of the outermost `p` inside content; non-null means text goes to paragraphBuffer.
         */
        private var paragraphDepth: Int? = null
        private val paragraphBuffer = StringBuilder()

        private fun shortName(name: String): String {
            // Prefixes are stripped because namespaces are off, so `dc:language` is handled as
            // `language`.
            return name.substringAfterLast(':')
        }

        override fun startElement(
            uri: String?, localName: String?, qName: String, attributes: Attributes
        ) {
            val name = shortName(qName.ifEmpty { localName ?: "" })
            // Text before this child is flushed first, so inside content the text in front of an
            // inline tag is kept. Outside content it is dropped on the next line, and a parent
            // only sees text after its last child.
            flushText()
            elementPath.add(name)
            textBuffer.setLength(0)

            when (name) {
                "entry" -> currentEntry = EntryDraft()

                "content" -> {
                    // Content outside an entry is ignored, and a nested `content` does not move
                    // the recorded depth.
                    if (currentEntry != null && contentDepth == null) {
                        contentDepth = elementPath.size
                    }
                }

                "link" -> {
                    // Missing rel or href become empty strings, and a non-numeric length becomes
                    // null.
                    val link = OPDSLink(
                        attributes.getValue("rel") ?: "",
                        attributes.getValue("href") ?: "",
                        attributes.getValue("type"),
                        attributes.getValue("title"),
                        attributes.getValue("length")?.toLongOrNull()
                    )
                    val entry = currentEntry
                    if (entry != null) {
                        entry.links.add(link)
                    } else if (link.rel == "next") {
                        nextUrl = OpdsBrowser.resolveUrl(link.href, baseUrl)
                    }
                }

                "category" -> {
                    attributes.getValue("term")?.let { term ->
                        currentEntry?.categories?.add(term)
                    }
                }

                "p" -> {
                    // Only a `p` within content starts a paragraph, and a nested `p` does not
                    // restart the buffer.
                    if (contentDepth != null && paragraphDepth == null) {
                        paragraphDepth = elementPath.size
                        paragraphBuffer.setLength(0)
                    }
                }
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // SAX may deliver one text node in several calls, so chunks are appended.
            textBuffer.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            val name = shortName(qName.ifEmpty { localName ?: "" })
            // Captured before flushText, which clears the buffer while in content.
            val text = textBuffer.toString().trim()
            // The closing element is still on the stack, so the second-to-last name is its parent.
            val parent =
                if (elementPath.size >= 2) elementPath[elementPath.size - 2] else null
            // Read before the checks below reset contentDepth, so the closing `content` tag itself
            // never reaches the field handling.
            val inContent = contentDepth != null

            flushText()

            if (inContent) {
                // For `<p>Hello <i>world</i></p>` the pieces flush at each tag, so the paragraph
                // becomes "Hello world".
                if (name == "p" && paragraphDepth == elementPath.size) {
                    val paragraph = paragraphBuffer.toString().trim()
                    if (paragraph.isNotEmpty()) {
                        currentEntry?.paragraphs?.add(paragraph)
                    }
                    paragraphDepth = null
                }
                if (name == "content" && contentDepth == elementPath.size) {
                    contentDepth = null
                    // Also cleared here in case a `p` inside content was never closed.
                    paragraphDepth = null
                }
            } else {
                val entry = currentEntry
                when (name) {
                    "entry" -> {
                        entry?.let { entries.add(FeedUtils.toEntry(it)) }
                        currentEntry = null
                    }

                    "title" -> {
                        if (entry != null) {
                            // An entry title is taken only from a direct child of `entry`. A feed
                            // title is taken from a direct child of `feed`, or from the first
                            // title found outside entries.
                            if (parent == "entry") entry.title = text
                        } else if (parent == "feed" || title == null) {
                            title = text
                        }
                    }

                    "id" -> {
                        if (parent == "entry" && text.isNotEmpty()) entry?.id = text
                    }

                    "name" -> {
                        if (text.isNotEmpty()) {
                            // `name` under `publisher` sets the publisher; under any other parent,
                            // such as `author`, it is added as an author.
                            if (parent == "publisher") entry?.publisher = text
                            else entry?.authors?.add(text)
                        }
                    }

                    "updated" -> {
                        // Only a direct child of `entry` counts, and an unparseable value
                        // overwrites with null.
                        if (parent == "entry") entry?.updated = FeedUtils.parseDate(text)
                    }

                    "published", "issued" -> {
                        if (entry != null) {
                            // Matches at any depth, but only a parseable date overwrites, so a bad
                            // later value keeps the earlier one.
                            FeedUtils.parseDate(text)?.let { entry.published = it }
                        }
                    }

                    "summary" -> {
                        if (text.isNotEmpty()) entry?.summary = text
                    }

                    "language" -> {
                        if (text.isNotEmpty()) entry?.languages?.add(text)
                    }

                    "publisher" -> {
                        // A plain-text publisher is used only if a `publisher/name` has not
                        // already set it.
                        if (text.isNotEmpty() && entry != null && entry.publisher == null) {
                            entry.publisher = text
                        }
                    }
                }
            }

            // Popped last so the parent lookup above still sees this element on the stack.
            elementPath.removeAt(elementPath.size - 1)
            textBuffer.setLength(0)
        }

        private fun flushText() {
            // Outside content nothing happens here, and the text waits for endElement.
            if (contentDepth != null && textBuffer.isNotEmpty()) {
                if (paragraphDepth != null) {
                    paragraphBuffer.append(textBuffer)
                } else {
                    // Throw away trivial newlines
                    val lines = textBuffer.lines().map { line -> line.trim() }.filter { it.isNotEmpty() }
                    for (line in lines) {
                        currentEntry?.contentLines?.add(line)
                    }
                }
                textBuffer.setLength(0)
            }
        }
    }

    /**
     * Parses a feed document. [baseUrl] is the feed's own URL, used to resolve the next-page
     * link. Throws [OpdsParseException] only if nothing parse-able was found.
     */
    fun parse(bytes: ByteArray, baseUrl: String?): OPDSFeed {
        // Created outside the try so entries collected before an error survive it.
        val handler = FeedHandler(baseUrl)
        try {
            val factory = SAXParserFactory.newInstance().apply {
                isNamespaceAware = false // ignore namespaces
                // External entities and DTD loading are switched off, each in runCatching so a
                // parser that rejects a feature is still built.
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            }
            val saxParser = factory.newSAXParser()

            saxParser.parse(InputSource(ByteArrayInputStream(bytes)), handler)
        } catch (e: Exception) {
            // After an error with at least one entry, the partial feed is returned; the entry open
            // at the error is lost.
            if (handler.entries.isEmpty()) throw OpdsParseException(e.message ?: "XML error")
        }
        return OPDSFeed(handler.title, handler.nextUrl, handler.entries)
    }
}
