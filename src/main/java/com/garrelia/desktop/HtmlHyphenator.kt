package com.garrelia.desktop

import com.garrelia.core.hyphenation.Hyphenator
import org.jsoup.nodes.Entities

/**
 * Inserts soft hyphens (U+00AD) at hyphenation points in the text of an HTML document's body,
 * skipping text inside code/pre/script/style/svg/math and similar elements. The positions of the
 * inserted hyphens are returned as [HyphenCuts], so indices into the un-hyphenated text can be
 * mapped onto the hyphenated one and back.
 */
object HtmlHyphenator {
    private val skipTags = setOf(
        "script", "style", "code", "kbd", "samp", "tt", "pre", "rt", "rp",
        "svg", "math", "head", "title", "textarea",
    )
    private val voidTags = setOf(
        "br", "img", "hr", "meta", "link", "input", "col", "area", "base", "wbr",
        "source", "track", "embed", "param",
    )

    /** Hyphenate [text]; returns the (possibly new) text and its [HyphenCuts]. */
    fun hyphenate(text: String, hyphenator: Hyphenator): Pair<String, HyphenCuts> {
        val bodyStartTagRegex = Regex("<body(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
        // Without a <body> start tag nothing is hyphenated and the text is returned unchanged.
        val bodyMatch = bodyStartTagRegex.find(text) ?: return text to HyphenCuts.EMPTY
        val bodyContentStart = bodyMatch.range.last + 1

        // Room for about one soft hyphen per 16 chars, e.g. 1,600 chars reserve 1,700.
        val result = StringBuilder(text.length + (text.length / 16))
        result.append(text, 0, bodyContentStart)
        val cuts = ArrayList<Int>()
        // Offset in the decoded, un-hyphenated body text. Cuts are recorded in this space, not as
        // raw document offsets.
        var textIndex = 0

        // Stack of enclosing element names, so text nodes nested inside <pre><span>…</span></pre>
        // still see "pre" on the stack and are left alone.
        val tagStack = ArrayList<String>()
        var i = bodyContentStart
        while (i < text.length) {
            if (text[i] != '<') {
                val nextTag = text.indexOf('<', i)
                val segEnd = if (nextTag < 0) text.length else nextTag
                val raw = text.substring(i, segEnd)
                val (decoded, decodedStarts) = decodeEntities(raw)
                val inSkip = tagStack.any { it in skipTags }
                // Decoded segments shorter than 5 chars are not hyphenated.
                val localCuts = if (!inSkip && decoded.length >= 5) hyphenator.findBreaks(decoded) else IntArray(0)
                var rawCursor = 0
                for (cut in localCuts) {
                    if (cut <= 0 || cut >= decoded.length) continue
                    // No soft hyphen is added directly beside one already present.
                    if (decoded[cut - 1] == '\u00AD' || decoded[cut] == '\u00AD') continue
                    // Raw slices are spliced so entities stay verbatim. E.g. raw "a&amp;b" decodes
                    // to "a&b" with starts [0,1,6,7], and a cut at 2 copies "a&amp;" and then the
                    // hyphen.
                    result.append(raw, decodedStarts[rawCursor], decodedStarts[cut])
                        .append('\u00AD')
                    // Cuts are appended in ascending order because textIndex only grows.
                    cuts.add(textIndex + cut)
                    rawCursor = cut
                }
                result.append(raw, decodedStarts[rawCursor], raw.length)
                textIndex += decoded.length
                i = segEnd
                continue
            }
            // Comments are copied verbatim and don't count towards textIndex; an unterminated one
            // runs to the end of text.
            if (text.startsWith("<!--", i)) {
                val end = text.indexOf("-->", i + 4)
                val e = if (end < 0) text.length else end + 3
                result.append(text, i, e)
                i = e
                continue
            }
            if (text.startsWith("<![CDATA[", i)) {
                val end = text.indexOf("]]>", i + 9)
                val e = if (end < 0) text.length else end
                // CDATA content counts towards textIndex but is never hyphenated.
                textIndex += e - (i + 9)
                result.append(text, i, minOf(e + 3, text.length))
                i = minOf(e + 3, text.length)
                continue
            }
            val tagEnd = findTagEnd(text, i)
            val tag = text.substring(i, tagEnd)
            val nameMatch = Regex("""^</?\s*([A-Za-z][\w:.-]*)""").find(tag)
            // The namespace prefix is dropped and the name lowercased, so "svg:SVG" compares as
            // "svg".
            val tagName = nameMatch?.groupValues?.get(1)?.substringAfter(':')?.lowercase()
            // Processing instructions and declarations leave the stack alone.
            if (tagName != null && !tag.startsWith("<?") && !tag.startsWith("<!")) {
                val isClosing = tag.startsWith("</")
                // Void and "/>" elements are never pushed, since no closing tag will pop them.
                val selfClosing = tag.endsWith("/>") || tagName in voidTags
                if (isClosing) {
                    val lastIdx = tagStack.lastIndexOf(tagName)
                    // Pops through the innermost matching open tag, dropping unclosed children
                    // with it; a closing tag with no open match changes nothing.
                    if (lastIdx >= 0) tagStack.subList(lastIdx, tagStack.size).clear()
                } else if (!selfClosing) {
                    tagStack.add(tagName)
                }
            }
            result.append(tag)
            i = tagEnd
        }
        // With no cut, the original string is returned rather than the rebuilt copy.
        if (cuts.isEmpty()) return text to HyphenCuts.EMPTY
        return result.toString() to HyphenCuts(cuts.toIntArray())
    }

    /**
     * A '>' inside a quoted attribute value does not end the tag. Without a closing '>', the tag
     * runs to the end of text.
     */
    private fun findTagEnd(text: String, from: Int): Int {
        var quote = '\u0000'
        for (idx in (from + 1) until text.length) {
            val c = text[idx]
            when {
                quote != '\u0000' -> if (c == quote) quote = '\u0000'
                c == '"' || c == '\'' -> quote = c
                c == '>' -> return idx + 1
            }
        }
        return text.length
    }

    /**
     * Decode HTML character references in [raw] and normalize raw CR/CRLF to LF. Returns the
     * decoded text plus, for each decoded char, its start offset in [raw], followed by a final
     * entry holding raw's length, so [hyphenate] can splice into the original raw slice and keep
     * entities verbatim outside hyphen splits.
     */
    private fun decodeEntities(raw: String): Pair<String, IntArray> {
        // Cheap path: without a character reference or a CR the text maps onto itself.
        if ('&' !in raw && '\r' !in raw) {
            return raw to IntArray(raw.length + 1) { it }
        }
        val out = StringBuilder(raw.length)
        val starts = ArrayList<Int>(raw.length + 1)
        var i = 0
        while (i < raw.length) {
            if (raw[i] == '&') {
                val semi = raw.indexOf(';', i)
                // An '&' with no later ';' is kept literally.
                val entity = if (semi > i) raw.substring(i + 1, semi) else null
                val replacement = entity?.let { decodeEntity(it) }
                if (replacement != null) {
                    for (c in replacement) {
                        out.append(c)
                        // Each char of a multi-char replacement maps back to the entity's start.
                        starts.add(i)
                    }
                    i = semi + 1
                    continue
                }
            }
            // End-of-line normalization: CRLF → LF, lone CR → LF.
            if (raw[i] == '\r') {
                out.append('\n')
                starts.add(i)
                // CRLF consumes two raw chars for one decoded LF.
                i += if (i + 1 < raw.length && raw[i + 1] == '\n') 2 else 1
                continue
            }
            out.append(raw[i])
            starts.add(i)
            i++
        }
        // Sentinel entry, so decodedStarts[decoded.length] is valid when the tail is spliced.
        starts.add(raw.length)
        return out.toString() to starts.toIntArray()
    }

    /** Decode a single entity body (text between & and ;), or null if unrecognized. */
    private fun decodeEntity(entity: String): String? = when {
        entity.startsWith("#x") || entity.startsWith("#X") ->
            entity.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
        entity.startsWith("#") ->
            entity.substring(1).toIntOrNull()?.let { String(Character.toChars(it)) }
        entity == "gt" -> ">"
        entity == "lt" -> "<"
        entity == "amp" -> "&"
        entity == "apos" -> "'"
        entity == "nbsp" -> "\u00A0"
        entity == "quot" -> "\""
        else -> Entities.getByName(entity).takeIf { it.isNotEmpty() }
    }
}
