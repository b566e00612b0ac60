/*
 * Turns an AbiWord XML document into a Book. convert feeds the bytes through XmlUtils.parseXml to
 * AbiWordHandler, which builds HTML text in a buffer and cuts it into a new part at each top-level
 * paragraph or outermost table. Paragraphs, style runs and links push their closing tags on a
 * stack, and their end tags pop them, so the output nests like the source. Embedded base64 image
 * data and the dc.title metadata are collected on the side. After parsing, convert must call
 * flushText, then hands the parts, a fixed stylesheet and an image resolver to SinglePageHelp.
 */
package com.garrelia.core.epub

import com.garrelia.core.epub.BookOpener.ReaderException

/** Converts AbiWord documents into a [Book] of HTML parts. */
object AbiWordConverter {

    fun convert(bytes: ByteArray, fallbackTitle: String): Book {
        val handler = AbiWordHandler()
        XmlUtils.parseXml(bytes, handler)
        // Parsing only flushes at paragraph or table ends, so without this call any text after the
        // last of those would be lost.
        handler.flushText()
        // Rejects input that has no abiword element, and also a document whose parts were all
        // blank.
        if (!handler.abiWord || handler.parts.isEmpty()) {
            throw ReaderException("The file is not an AbiWord document, or it is empty.")
        }
        val images = handler.images
        val css =
            ".center { text-align: center; } .right { text-align: right; } " +
                "table { border-collapse: collapse; } td { border: 1px solid #999; " +
                "padding: 0.2em 0.5em; vertical-align: top; }"
        // The title falls back to the caller's name when no non-empty dc.title was seen; image
        // data is decoded only inside the resolver, for each href it is asked for.
        return SinglePageHelp(
            title = handler.title ?: fallbackTitle,
            documents = XmlUtils.toItems(handler.parts, "part%04d.html"),
            style = css,
        ) { href -> resolveImage(images, href) }
    }

    private fun resolveImage(
        images: HashMap<String, Pair<String, String>>,
        href: String,
    ): HelpResource? {
        // Only hrefs under images/ can match, mirroring the src written for image elements; any
        // other href gives a null key, which finds nothing, so the result is null.
        val key = if (href.startsWith("images/")) href.removePrefix("images/") else null
        val (mime, base64) = images[key] ?: return null
        // The result is also null when the stored base64 text cannot be decoded.
        val data = XmlUtils.decodeBase64(base64) ?: return null
        return HelpResource(data, mime)
    }

    private class AbiWordHandler : XmlTagHandler() {
        var abiWord = false
            private set
        var title: String? = null
            private set
        val parts = ArrayList<String>()
        val images = HashMap<String, Pair<String, String>>()
        /**
         * HTML of the part being built; flushText empties it.
         */
        private val text = StringBuilder()
        /**
         * Closing tags of open p, c and a elements, innermost last.
         */
        private val styleStack = ArrayList<String>()
        private var inParagraph = false
        /**
         * Nesting count of tables; while it is above zero, paragraph ends do not flush, so a whole
         * table stays in one part.
         */
        private var tableDepth = 0
        private var metaKey: String? = null
        /**
         * Name and MIME type of the d element being read; this and metaKey route text into
         * dataBuffer.
         */
        private var pendingImage: Pair<String, String>? = null
        private val dataBuffer = StringBuilder()

        fun flushText() {
            if (text.isNotBlank()) parts.add(text.toString())
            text.setLength(0)
        }

        /**
         * Returns an empty string on an unbalanced end tag instead of failing.
         */
        private fun popStyle(): String =
            if (styleStack.isEmpty()) "" else styleStack.removeAt(styleStack.size - 1)

        /** Style-run content props (e.g. bold, italic) -> open/close inline tags. */
        private fun styleTagsFor(props: String?): Pair<String, String> {
            val lowerProps = props?.lowercase() ?: return "" to ""
            val tags = listOf(
                "font-weight:bold" to "strong",
                "font-style:italic" to "em",
                "text-decoration:underline" to "u",
                "text-position:superscript" to "sup",
                "text-position:subscript" to "sub",
            )
            var open = ""
            var close = ""
            // Open tags are appended and close tags prepended, so bold plus italic gives
            // <strong><em> and </em></strong>.
            for ((needle, tag) in tags) {
                if (needle in lowerProps) {
                    open += "<$tag>"
                    close = "</$tag>" + close
                }
            }
            return open to close
        }

        override fun onStartTag(name: String, attrs: Map<String, String>) {
            when (name) {
                "abiword" -> abiWord = true
                "p" -> {
                    inParagraph = true
                    val style = attrs["style"]?.lowercase() ?: ""
                    val props = attrs["props"]?.lowercase() ?: ""
                    var tag = "p"
                    // Only the first character after the prefix is read: heading 2 gives h3,
                    // heading 9 is clamped to h6, and heading x stays p.
                    if (style.startsWith("heading ")) {
                        val level = style.drop(8).take(1).toIntOrNull()
                        if (level != null) tag = "h${level.coerceIn(1, 5) + 1}"
                    }
                    // Matches the property text written without spaces; center wins when both
                    // appear.
                    val align = when {
                        "text-align:center" in props -> " class=\"center\""
                        "text-align:right" in props -> " class=\"right\""
                        else -> ""
                    }
                    text.append("<$tag$align>")
                    styleStack.add("</$tag>")
                }
                "c" -> {
                    // A run with none of the known props pushes an empty close tag, keeping the
                    // stack in step with its end tag.
                    val (open, close) = styleTagsFor(attrs["props"])
                    text.append(open)
                    styleStack.add(close)
                }
                "a" -> {
                    // Takes the first attribute whose name ends with href, so a prefixed form such
                    // as xlink:href also counts.
                    val href = attrs.filterKeys { it.endsWith("href") }.values.firstOrNull() ?: ""
                    text.append("<a href=\"${XmlUtils.escapeXml(href)}\">")
                    styleStack.add("</a>")
                }
                "tab" -> text.append("&#160;&#160;&#160;&#160;")
                "br" -> text.append("<br/>")
                "image" -> {
                    val id = attrs["dataid"]
                    if (!id.isNullOrEmpty()) {
                        // The src sits under images/, the prefix resolveImage strips to find the d
                        // element of the same name.
                        text.append("<img src=\"images/${XmlUtils.escapeXml(id)}\" alt=\"\"/>")
                    }
                }
                "table" -> { text.append("<table><tr>"); tableDepth++ }
                "cell" -> text.append("<td>")
                "d" -> {
                    // A missing name becomes an empty key, and a missing type defaults to
                    // image/png.
                    pendingImage = (attrs["name"] ?: "") to (attrs["mime-type"] ?: "image/png")
                    dataBuffer.setLength(0)
                }
                "m" -> { metaKey = attrs["key"]; dataBuffer.setLength(0) }
            }
        }

        override fun onText(content: String) {
            // Text inside d or m is raw data and kept unescaped; text outside a paragraph that is
            // not data is dropped.
            if (metaKey != null || pendingImage != null) dataBuffer.append(content)
            else if (inParagraph) text.append(XmlUtils.escapeXml(content))
        }

        /**
         * A paragraph end closes its tag from the stack and, outside tables, ends the current
         * part.
         */
        override fun onEndTag(name: String) {
            when (name) {
                "p" -> { text.append(popStyle()); inParagraph = false; if (tableDepth == 0) flushText() }
                "c", "a" -> text.append(popStyle())
                "table" -> {
                    text.append("</tr></table>")
                    // Only the outermost table end flushes.
                    tableDepth--
                    if (tableDepth == 0) flushText()
                }
                "cell" -> text.append("</td>")
                "d" -> {
                    // A later d element with the same name replaces an earlier one.
                    pendingImage?.let { (id, mime) ->
                        images[id] = mime to dataBuffer.toString()
                    }
                    pendingImage = null
                }
                "m" -> {
                    // A blank title is ignored; a later non-blank dc.title replaces an earlier
                    // one.
                    if (metaKey == "dc.title") {
                        val t = dataBuffer.toString().trim()
                        if (t.isNotEmpty()) title = t
                    }
                    metaKey = null
                }
            }
        }
    }
}
