package com.garrelia.core.epub

/**
 * Reads the body of an OpenDocument text (`.odt`) by walking the elements of its `content.xml`:
 * paragraphs, headings, spans, links, lists, tables and local images.
 *
 * The collected HTML parts are handed to [SinglePageHelp] together with a small table style sheet.
 *
 * Direct formatting is honoured: a `style:style` whose `style:text-properties` (or `style:properties`)
 * sets `fo:font-weight` to `bold` / `fo:font-style` to `italic` makes the paragraphs and spans that use
 * that style name render as `<strong>` / `<em>`. Named styles from the *styles.xml* part are not consumed.
 */
object OdtConverter
{
    /**
     * Converts an `.odt` file to a [Book] with the given name, its body split into HTML parts.
     *
     * @param archive the document zip
     * @param name    the name of the book
     * @return a new [Book] whose pages are built from the document body
     * @throws BookOpener.ReaderException if [archive] has no `content.xml`
     */
    fun convert(archive : ZipArchive, name : String) : Book
    {
        // The document body lives in content.xml.
        val content = (archive.entriesByName["content.xml"]
            ?: throw BookOpener.ReaderException("The file is not an OpenDocument text."))

        // Walk the body, collecting text as parts to be broken onto pages by the helper.
        val inner = archive.readEntry(content)
        val handler = OdtContentHandler()
        XmlUtils.parseXml(inner, handler)
        handler.flushText()

        return SinglePageHelp(name, XmlUtils.toItems(handler.parts, "part%04d.html"), "table { border-collapse: collapse; } td { border: 1px solid #999; padding: 0.2em 0.5em; vertical-align: top; }") {
            path -> loadImage(archive, path)
        }
    }

    /**
     * Loads a graphic referenced by a document path from the archive.
     *
     * @param archive the document zip holding the image entries
     * @param path    path of the graphic to load, looked up in lower case
     * @return the image and its MIME type, or null if the archive has no such entry
     */
    private fun loadImage(archive : ZipArchive, path : String) : HelpResource?
    {
        return archive.entriesByName.run {
            this[path.lowercase()]?.let {
                HelpResource(archive.readEntry(it), EpubPaths.mimeTypeOf(path))
            }
        }
    }

    /**
     * SAX handler that turns `content.xml` into HTML parts.
     *
     * Text is only kept while a paragraph, heading, span or link is open; it is escaped before it is appended.
     *
     * @see XmlTagHandler
     */
    private class OdtContentHandler : XmlTagHandler()
    {
        /** Finished HTML parts (a top-level paragraph, heading, list or table each). */
        val parts = mutableListOf<String>()

        /** HTML of the part being built; moved into [parts] and emptied by [flushText]. */
        private val temporary = StringBuilder()

        /** Style names whose text properties set `fo:font-weight` to `bold`. */
        private val boldStyles = HashSet<String>()

        /** Style names whose text properties set `fo:font-style` to `italic`. */
        private val italicStyles = HashSet<String>()

        /** Name of the currently open `style:style` element, cleared when it ends. */
        private var currentStyleName: String? = null

        /**
         * The closing HTML of each open paragraph, heading, span and link, in the order they opened.
         * An element without formatting pushes "" so the stack stays aligned with the tree.
         */
        private val closeTags = mutableListOf<String>()

        /**
         * Maps a `text:style-name` to `(openHtml, closeHtml)` using [boldStyles] and [italicStyles].
         * A missing or unknown style gives ("", "").
         */
        private fun wrapStyle(style : String?) : Pair<String, String> = if (style == null)
            Pair("", "")
        else {
            var open = ""
            var close = ""

            if (style in boldStyles)
            {
                open += "<strong>"
                close = "</strong>$close"
            }

            if (style in italicStyles)
            {
                open += "<em>"
                close = "</em>$close"
            }

            Pair(open, close)
        }

        /** Removes and returns the most recent closing HTML, or "" if none is open. */
        private fun popCloseTag() : String = if (closeTags.isEmpty())
            ""
        else
            closeTags.removeAt(closeTags.size - 1)

        /** Number of open lists and tables; text is only flushed into its own part when this is zero. */
        private var listDepth = 0

        /**
         * Moves the accumulated HTML into a new [parts] entry when it is not blank, then clears it.
         * Called at top-level block boundaries and at the end of the document.
         */
        fun flushText()
        {
            if (temporary.isNotBlank())
                parts.add(temporary.toString())

            temporary.setLength(0)
        }

        override fun onStartTag(qName : String, attributes : Map<String, String>)
        {
            when (qName)
            {
                // ODF expresses formatting indirectly: a text:p/span references a named style (style:style)
                // via its *text:style-name*, and the style's text properties' *fo:font-weight*/*fo:font-style*
                // carry the bold/italic. Styles seen here are consulted when that style name shows up later.
                "style:style" ->
                {
                    currentStyleName = attributes["style:name"]
                }

                "style:text-properties", "style:properties" -> currentStyleName?.let {
                    if (attributes["fo:font-weight"] == "bold")
                        boldStyles.add(it)

                    if (attributes["fo:font-style"] == "italic")
                        italicStyles.add(it)
                }

                // Wrap the span's run in its style's formatting; without one, the close is ""
                "text:span" ->
                {
                    wrapStyle(attributes["text:style-name"]).let {
                        temporary.append(it.first)
                        closeTags.add(it.second)
                    }
                }

                // A tab becomes four non-breaking spaces.
                "text:tab" ->
                    temporary.append("&#160;&#160;&#160;&#160;")

                // Literal spaces encoded by count.
                "text:s" ->
                {
                    val count = attributes["text:c"]?.toIntOrNull() ?: 1

                    repeat(count)
                    {
                        temporary.append("&#160;")
                    }
                }

                // Heading by outline level, from <h2> to <h6>
                "text:h" ->
                {
                    val level = (attributes["text:outline-level"]?.toIntOrNull() ?: 1).coerceIn(1, 5)
                    val html = level + 1

                    temporary.append("<h$html>")
                    closeTags.add("</h$html>")
                }

                // Paragraph, wrapped in its style's formatting
                "text:p" ->
                {
                    wrapStyle(attributes["text:style-name"]).let {
                        temporary.append("<p>").append(it.first)
                        closeTags.add("${it.second}</p>")
                    }
                }

                "text:a" ->
                {
                    val href = attributes["xlink:href"] ?: ""
                    temporary.append("<a href=\"${XmlUtils.escapeXml(href)}\">")
                    closeTags.add("</a>")
                }

                "text:line-break" ->
                    temporary.append("<br/>")

                // Only images stored in the archive; remote ones are skipped
                "draw:image" -> attributes["xlink:href"]?.takeIf {
                    !it.startsWith("http")
                }?.let {
                    temporary.append("<img src=\"${XmlUtils.escapeXml(it)}\" alt=\"\"/>")
                }

                // Lists from text:list, as unordered lists.
                "text:list" ->
                {
                    temporary.append("<ul>")
                    ++listDepth
                }
                "text:list-item" ->
                    temporary.append("<li>")

                // Table from table:table and rows
                "table:table" ->
                {
                    temporary.append("<table>")
                    ++listDepth
                }
                "table:table-row" ->
                    temporary.append("<tr>")

                "table:table-cell" ->
                    temporary.append("<td>")

                else -> Unit
            }
        }

        override fun onText(text : String)
        {
            if (!closeTags.isEmpty())
                temporary.append(XmlUtils.escapeXml(text))
        }

        override fun onEndTag(qName : String)
        {
            when (qName)
            {
                "style:style" ->
                {
                    currentStyleName = null
                }

                // Close the paragraph or heading; at top level it becomes its own part.
                "text:h", "text:p" ->
                {
                    temporary.append(popCloseTag())

                    if (listDepth == 0 && closeTags.isEmpty())
                        flushText()
                }
                "text:span", "text:a" ->
                    temporary.append(popCloseTag())

                "text:list" ->
                {
                    temporary.append("</ul>")

                    if (--listDepth == 0)
                        // A top-level list becomes its own part
                        flushText()
                }
                "table:table" ->
                {
                    temporary.append("</table>")

                    if (--listDepth == 0)
                        // A top-level table becomes its own part
                        flushText()
                }
                "text:list-item" ->
                    temporary.append("</li>")

                "table:table-row" ->
                    temporary.append("</tr>")
                "table:table-cell" ->
                    temporary.append("</td>")

                else -> Unit
            }
        }
    }
}
