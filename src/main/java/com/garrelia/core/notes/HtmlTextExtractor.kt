package com.garrelia.core.notes

import com.garrelia.core.reader.TextRange

/**
 * Derives plain text, block-boundary offsets and ruby reading ranges from chapter HTML.
 */
object HtmlTextExtractor {

    private val bodyOpenPattern = Regex("<body\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val bodyClosePattern = Regex("</body>", RegexOption.IGNORE_CASE)
    private val commentPattern = Regex("<!--[\\s\\S]*?-->")
    private val scriptStylePattern = Regex(
        "<(script|style)\\b[^>]*>[\\s\\S]*?</\\1\\s*>",
        RegexOption.IGNORE_CASE,
    )
    private val cdataPattern = Regex("<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>")
    private val tagPattern = Regex("<[^>]*>")
    private val entityPattern = Regex("&(#[xX][0-9A-Fa-f]+|#[0-9]+|[A-Za-z]+);")

    private val entityMap = mapOf(
        "amp" to "&",
        "lt" to "<",
        "gt" to ">",
        "quot" to "\"",
        "apos" to "'",
        "nbsp" to "\u00a0",
        "mdash" to "—",
        "ndash" to "–",
        "hellip" to "…",
        "lsquo" to "‘",
        "rsquo" to "’",
        "ldquo" to "“",
        "rdquo" to "”",
    )

    // Opening and closing block-level tags; each one becomes a break marker.
    private val blockTagPattern = Regex(
        "<(?:/?(?:p|div|h[1-6]|li|ul|ol|blockquote|tr|td|th|pre|section|article|dd|dt|dl|table|figure|figcaption|hr|br)\\b)[^>]*>",
        RegexOption.IGNORE_CASE,
    )

    // Ruby `<rt>`/`<rp>` open and close tags; each one becomes a reading marker.
    private val rubyOpenPattern = Regex("<(?:rt|rp)\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val rubyClosePattern = Regex("</(?:rt|rp)\\s*>", RegexOption.IGNORE_CASE)

    /**
     * Returns the plain text of the HTML `<body>`, with tags stripped and entities decoded.
     */
    fun toPlainText(html: String): String = decodeEntities(tagPattern.replace(extractBody(html), ""))

    data class Marked(
        val text: String,
        /** Offsets of block boundaries; consecutive boundaries at the same offset are recorded once. */
        val breaks: List<Int>,
        /** Text offset ranges of ruby `<rt>`/`<rp>` text within [text]. */
        val readings: List<TextRange>,
    )

    /**
     * Returns the plain-text offset of the element whose `id` or `name` is [id], or null if there is none.
     */
    fun findElementOffset(id: String, html: String): Int? {
        val body = extractBody(html)
        // The id is escaped and matched literally. Its value must be quoted, the attribute must
        // follow whitespace, and the first matching tag wins.
        val anchor = Regex("<[A-Za-z][^>]*\\s(?:id|name)\\s*=\\s*[\"']${Regex.escape(id)}[\"'][^>]*>")
            .find(body) ?: return null
        // The prefix before the anchor tag goes through parseMarked, so the offset lines up with
        // the text from parseMarked and toPlainTextWithBreaks.
        return parseMarked("<body>${body.substring(0, anchor.range.first)}</body>").text.length
    }

    /** Same as [toPlainText] but also returns the offsets where block-level boundaries occur. */
    fun toPlainTextWithBreaks(html: String): Pair<String, List<Int>> {
        val marked = parseMarked(html)
        return marked.text to marked.breaks
    }

    /**
     * Like [toPlainTextWithBreaks] but also returns the text offset ranges of ruby `<rt>`/`<rp>`
     * text. Block and ruby tags are first replaced by private-use marker characters, which are
     * consumed while the text is built.
     */
    fun parseMarked(html: String): Marked {
        val body = extractBody(html)
        // Ruby and block tags become marker characters before tagPattern strips every remaining
        // tag, which would otherwise remove them first. Source text containing U+E000 to U+E002,
        // or entities decoding to them, is also read as markers.
        val ruby = rubyOpenPattern.replace(body, READING_OPEN.toChar().toString())
        val withRuby = rubyClosePattern.replace(ruby, READING_CLOSE.toChar().toString())
        val blocks = blockTagPattern.replace(withRuby, BREAK_MARKER.toChar().toString())
        val decoded = decodeEntities(tagPattern.replace(blocks, ""))
        val out = StringBuilder()
        val breaks = mutableListOf<Int>()
        val readings = mutableListOf<TextRange>()
        var openStart: Int? = null
        for (ch in decoded) {
            when (ch.code) {
                BREAK_MARKER -> {
                    // Consecutive breaks at the same offset are recorded once.
                    if (breaks.lastOrNull() != out.length) {
                        breaks += out.length
                    }
                }
                // A second open before a close is ignored, so the run starts at the first open.
                READING_OPEN -> if (openStart == null) openStart = out.length
                READING_CLOSE -> {
                    val start = openStart
                    if (start != null) {
                        // A run starting where the previous reading ends extends that reading.
                        val lastReading = readings.lastOrNull()
                        // Adjacent runs merge into one reading. For example, a reading starting at
                        // 2 and ending at 5, followed by a run from 5 to 8, becomes start 2 with
                        // length 6.
                        if (lastReading != null && lastReading.end == start) {
                            readings[readings.size - 1] = TextRange(lastReading.start, out.length)
                        } else if (out.length > start) {
                            readings += TextRange(start, out.length)
                        }
                    }
                    // A close with no open run is ignored.
                    openStart = null
                }
                else -> out.append(ch)
            }
        }
        return Marked(out.toString(), breaks, readings)
    }

    private fun extractBody(html: String): String {
        // Line endings are normalised first, so CRLF counts as one character in every offset.
        var body = html.replace("\r\n", "\n").replace("\r", "\n")
        bodyOpenPattern.find(body)?.let { open ->
            body = body.substring(open.range.last + 1)
            // The last closing body tag ends the body; without an opening body tag the whole
            // document is used.
            bodyClosePattern.findAll(body).lastOrNull()?.let { close ->
                body = body.substring(0, close.range.first)
            }
        }
        // Comments are removed first so tags inside them are never kept; CDATA keeps its inner
        // text.
        body = commentPattern.replace(body, "")
        body = scriptStylePattern.replace(body, "")
        body = cdataPattern.replace(body) { it.groupValues[1] }
        return body
    }

    internal fun decodeEntities(text: String): String {
        if ('&' !in text) return text
        return entityPattern.replace(text) { match ->
            val name = match.groupValues[1]
            val decoded = when {
                name.startsWith("#x") || name.startsWith("#X") ->
                    name.drop(2).toIntOrNull(16)?.let { codePointToString(it) }
                name.startsWith("#") ->
                    name.drop(1).toIntOrNull()?.let { codePointToString(it) }
                else -> entityMap[name]
            }
            // Unknown names and invalid code points leave the entity as written, so "&foo;" stays.
            decoded ?: match.value
        }
    }

    /**
     * These private-use code points must stay distinct so each marker is told apart within the
     * text.
     */
    private const val BREAK_MARKER = 0xE000
    private const val READING_OPEN = 0xE001
    private const val READING_CLOSE = 0xE002

    private fun codePointToString(codePoint: Int): String? =
        if (Character.isValidCodePoint(codePoint)) String(Character.toChars(codePoint)) else null
}
