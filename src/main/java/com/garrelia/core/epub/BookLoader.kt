package com.garrelia.core.epub

/**
 * Turns an XML book into a paged book of headings and paragraphs, falling back
 * to [PagedText] when the bytes yield no XML content.
 */
object BookLoader {

    fun parse(bytes: ByteArray, fallbackTitle: String): Book {
        val handler = SectionHandler()
        val wellFormed = XmlUtils.parseXml(bytes, handler)
        if (!wellFormed && handler.blocks.isEmpty()) {
            // no usable XML: fall back to the raw bytes
            return PagedText(bytes, fallbackTitle)
        }
        handler.flushText()
        return SinglePageHelp(handler.title ?: fallbackTitle, XmlUtils.toItems(handler.blocks, "part%04d.html"))
    }

    /**
     * Walks an XML book and rebuilds its text as simple HTML. Elements and
     * attributes are discarded - only the text is kept, arranged into
     * headings and paragraphs.
     */
    private class SectionHandler : XmlTagHandler() {

        val blocks = ArrayList<String>()
        var title: String? = null
            private set

        private val text = StringBuilder()
        private val tagStack = ArrayList<String>()

        // headings; the first one becomes the book's title
        private val headingTags = setOf("head", "title", "h1", "h2", "h3", "heading")

        // block containers turned into paragraphs of text
        private val blockTags = setOf("p", "para", "l", "line", "item", "li", "div", "lg", "sp", "note", "row", "ab")

        // metadata to skip while harvesting visible text
        private val metadataTags = setOf("teiheader", "filedesc", "encodingdesc", "revisiondesc")

        private fun localTagName(qualifiedName: String): String =
            qualifiedName.substringAfterLast(':').lowercase()

        override fun onStartTag(qualifiedName: String, attributes: Map<String, String>) {
            val name = localTagName(qualifiedName)
            if (name in headingTags || name in blockTags) {
                flushText()
            }
            tagStack += name
        }

        override fun onText(text: String) {
            // skip anything inside the metadata header, except its <title>
            if (tagStack.none { it in metadataTags } || "title" in tagStack) {
                this.text.append(text)
            }
        }

        override fun onEndTag(qualifiedName: String) {
            val name = localTagName(qualifiedName)
            when (name) {
                in headingTags -> flushText(heading = true)
                in blockTags -> flushText()
            }
            if (tagStack.lastOrNull() == name) tagStack.removeAt(tagStack.size - 1)
        }

        fun flushText(heading: Boolean = false) {
            val content = XmlUtils.collapseWhitespace(text.toString())
            text.setLength(0)
            if (content.isEmpty()) return
            if (heading) {
                if (title == null) title = content
                blocks += "<h2>${XmlUtils.escapeXml(content)}</h2>"
            } else {
                blocks += "<p>${XmlUtils.escapeXml(content)}</p>"
            }
        }
    }
}
