/*
 * Converts FictionBook XML, or the body document of an FB3 zip package, into a Book made of paged
 * HTML documents. parseBook runs FictionBookHandler over the XML. The handler tracks open tags,
 * turns body markup into HTML fragments, and moves each fragment into the current Section whenever
 * a block ends; it also collects base64 binaries and the book title. buildSections pages every
 * section, and images are emitted as "images/<id>" links that the Book's resourceLoader resolves
 * on request, from the decoded binaries or from zip entries through a relationship map.
 */
package com.garrelia.core.epub

import com.garrelia.core.epub.BookOpener.ReaderException
import java.net.URLEncoder

object BookConverter {

    /**
     * CSS for the class names that onStartTag writes (epigraph, cite, poem, v, subtitle), passed
     * as the style of both kinds of Book.
     */
    private const val BLOCKQUOTE_STYLES =
        ".epigraph, .cite { margin: 1em 2em; font-style: italic; } " +
            ".poem { margin: 1em 2em; } .v { margin: 0; } " +
            ".subtitle { text-align: center; font-weight: bold; }"

    /**
     * Container tags: while any of them is open, closing a p does not flush the buffer. For
     * example, every p inside one li stays within the same paragraph entry as the whole list.
     */
    private val blockTags = setOf(
        "table", "td", "th", "ul", "ol", "li", "poem", "stanza", "epigraph",
        "cite", "blockquote",
    )

    /**
     * The title falls back only when no book-title was read. The loader captures the handler's
     * binaries map for later lookups.
     */
    fun convert(data: ByteArray, fallbackTitle: String): Book {
        val handler = parseBook(data)
        val binaries = handler.binaries
        return SinglePageHelp(
            title = handler.bookTitle ?: fallbackTitle,
            documents = buildSections(handler),
            style = BLOCKQUOTE_STYLES,
            resourceLoader = { path -> resolveImage(binaries, path) },
        )
    }

    /** Reads an FB3 package, converting the document whose name ends in body.xml. */
    fun convertZipArchive(archive: ZipArchive, fallbackTitle: String): Book {
        // Sorting makes the choice deterministic: when several names end in body.xml, the
        // alphabetically first one is used.
        val entryNames = archive.entriesByName.keys.sorted()
        val bodyEntryName = entryNames.firstOrNull { it.endsWith("body.xml") }
            ?: throw ReaderException("The FictionBook 3 package has no text.")
        val handler = parseBook(archive.readEntry(archive.entriesByName.getValue(bodyEntryName)))
        // Relationship targets are either absolute or relative to the body document.
        val imagesByRelationshipId = mutableMapOf<String, String>()
        // Example: "fb3/body.xml" gives "fb3/_rels/body.xml.rels", and a top-level "body.xml"
        // gives "_rels/body.xml.rels".
        val bodyDirectory = bodyEntryName.substringBeforeLast('/', "")
        val relationshipsPath = (
            if (bodyDirectory.isEmpty()) "" else "$bodyDirectory/"
            ) + "_rels/" + bodyEntryName.substringAfterLast('/') + ".rels"
        archive.entriesByName[relationshipsPath]?.let { relationshipsEntry ->
            val document = String(archive.readEntry(relationshipsEntry), Charsets.UTF_8)
            // Relationship elements are matched by regex, not parsed as a tree. An element missing
            // id or target is skipped, and a later duplicate id overwrites an earlier one.
            Regex("""<Relationship\b[^>]*>""").findAll(document).forEach { match ->
                val attributes = XmlUtils.parseAttributes(match.value)
                val id = attributes["id"] ?: return@forEach
                val target = attributes["target"] ?: return@forEach
                val resolved = if (target.startsWith("/")) {
                    target.drop(1)
                } else EpubPaths.resolveHref(target, bodyEntryName).first
                imagesByRelationshipId[id] = resolved
            }
        }
        // The description's main title takes precedence over the parsed book title.
        var bookTitle: String? = handler.bookTitle
        // Only the first <main> text that directly follows <title> with whitespace between is
        // used. It must contain no nested tags, is cleaned by format and collapseWhitespace, and
        // is ignored if it comes out empty.
        entryNames.firstOrNull { it.endsWith("description.xml") }?.let { descriptionName ->
            val document = String(archive.readEntry(archive.entriesByName.getValue(descriptionName)), Charsets.UTF_8)
            Regex("""<title>\s*<main>([^<]*)</main>""").find(document)?.groupValues?.get(1)
                ?.let { NoteFormatter.format(it) }?.let { XmlUtils.collapseWhitespace(it) }
                ?.takeIf { it.isNotEmpty() }?.let { bookTitle = it }
        }
        // Title order: description main title, then book-title, then first section title, then
        // fallbackTitle.
        return SinglePageHelp(
            title = bookTitle ?: handler.sections.firstOrNull()?.title ?: fallbackTitle,
            documents = buildSections(handler),
            style = BLOCKQUOTE_STYLES,
            resourceLoader = { path -> resolveArchiveImage(imagesByRelationshipId, archive, path) },
        )
    }

    /**
     * flushSection is required because the last section's buffered text and the Section itself
     * reach sections only on a flush. Without it the final section would be lost.
     */
    private fun parseBook(data: ByteArray): FictionBookHandler {
        val handler = FictionBookHandler()
        XmlUtils.parseXml(data, handler)
        handler.flushSection()
        if (handler.sections.isEmpty()) {
            throw ReaderException("The file is not a FictionBook, or it is empty.")
        }
        return handler
    }

    /**
     * Example: section index 3, page 1 becomes "section0003-01.html". Only a section's first page
     * carries its title.
     */
    private fun buildSections(handler: FictionBookHandler): List<HelpDocument> =
        handler.sections.flatMapIndexed { index, section ->
                SinglePageHelp.splitIntoPages(section.paragraphs).mapIndexed { sub, page ->
                    HelpDocument(
                        path = XmlUtils.format("section%04d-%02d.html", index, sub),
                        title = if (sub == 0) section.title else null,
                        content = page,
                    )
                }
            }

    /**
     * Only the last path segment is looked up, so "images/pic1" reads binaries["pic1"]. It returns
     * null for other paths, unknown ids, or when decoding yields null.
     */
    private fun resolveImage(binaries: Map<String, Pair<String, String>>, path: String): HelpResource? {
        if (!path.startsWith("images/")) return null
        val entry = binaries[path.substringAfterLast('/')] ?: return null
        val bytes = XmlUtils.decodeBase64(entry.second) ?: return null
        return HelpResource(bytes, entry.first)
    }

    private fun resolveArchiveImage(
        imagesByRelationshipId: Map<String, String>,
        archive: ZipArchive,
        path: String,
    ): HelpResource? {
        if (!path.startsWith("images/")) return null
        val id = path.removePrefix("images/")
        // The id is tried raw, then percent-decoded. Without a relationship, the id itself is
        // treated as an archive path.
        val target = imagesByRelationshipId[id] ?: imagesByRelationshipId[EpubPaths.decodePath(id)] ?: id
        // Three spellings are tried in order: as given, percent-decoded, and each segment
        // URL-encoded. Every candidate is normalized and lowercased before lookup, and the MIME
        // type comes from the decoded form.
        for (candidate in listOf(target, EpubPaths.decodePath(target), target.split('/').joinToString("/") { encodeUrlPath(it) })) {
            archive.entriesByName[EpubPaths.normalizePath(candidate).lowercase()]?.let { entry ->
                return HelpResource(archive.readEntry(entry), EpubPaths.mimeTypeOf(EpubPaths.decodePath(candidate)))
            }
        }
        return null
    }

    /**
     * URLEncoder writes spaces as '+', which becomes %20 here, so "my pic.png" turns into
     * "my%20pic.png".
     */
    private fun encodeUrlPath(text: String): String =
        URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    /**
     * title is set only from the first non-empty title that arrives while no paragraphs exist.
     */
    private class Section(var title: String? = null, val paragraphs: MutableList<String> = mutableListOf())

    /**
     * Event-driven converter: it expects start, text and end events in document order, and its
     * buffers carry state between them.
     */
    private class FictionBookHandler : XmlTagHandler() {
        val sections = mutableListOf<Section>()
        var bookTitle: String? = null
            private set
        val binaries = mutableMapOf<String, Pair<String, String>>()
        private var currentSection = Section()
        private val tagStack = mutableListOf<String>()
        // bodyBuffer holds the HTML of the pending paragraph entry, and titleBuffer holds raw
        // title text. textBuffer holds raw text for a binary or book-title, and only since the
        // most recent start tag.
        private val bodyBuffer = StringBuilder()
        private val titleBuffer = StringBuilder()
        private val textBuffer = StringBuilder()
        private var currentBinary: Pair<String, String>? = null
        // inBook is true only between a body or fb3-body start and its end. Outside it, only
        // binaries and book-title are read.
        private var inBook = false
        // Only a section at depth 0 starts a new Section, so nested sections merge into their
        // top-level one.
        private var sectionDepth = 0

        // Strips a namespace prefix: "l:href" becomes "href".
        private fun localName(name: String): String = name.substringAfterLast(':')
        // Requires inBook, so a title element outside the body never counts.
        private val inTitle get() = tagStack.any { it == "title" } && inBook

        // Checks the open ancestors while ignoring the last drop entries; with 1 on a p close, the
        // p itself is excluded.
        private fun blockElementFollows(drop: Int): Boolean = tagStack.dropLast(drop).any { it in blockTags }

        fun flushSection() {
            flushText()
            // Sections with neither paragraphs nor a title are dropped.
            if (currentSection.paragraphs.isNotEmpty() || currentSection.title != null) {
                sections.add(currentSection)
            }
            currentSection = Section()
        }

        private fun flushText() {
            // A whitespace-only buffer is discarded but still cleared.
            if (bodyBuffer.isNotBlank()) {
                currentSection.paragraphs.add(bodyBuffer.toString())
            }
            bodyBuffer.setLength(0)
        }

        override fun onStartTag(tag: String, attributes: Map<String, String>) {
            val name = localName(tag)
            tagStack.add(name)
            textBuffer.setLength(0)
            if (name == "binary") {
                // A missing id becomes an empty key, and a missing content-type defaults to
                // image/jpeg.
                currentBinary = (attributes["id"] ?: "") to (attributes["content-type"] ?: "image/jpeg")
                return
            }
            if (name == "body" || name == "fb3-body") {
                inBook = true
                return
            }
            if (!inBook) return
            when (name) {
                "p" -> if (!inTitle) bodyBuffer.append("<p>")
                "subtitle" -> bodyBuffer.append("<p class=\"subtitle\">")
                "emphasis", "em" -> bodyBuffer.append("<em>")
                "strong" -> bodyBuffer.append("<strong>")
                "strikethrough", "strike" -> bodyBuffer.append("<s>")
                "underline" -> bodyBuffer.append("<u>")
                "sup" -> bodyBuffer.append("<sup>")
                "sub" -> bodyBuffer.append("<sub>")
                "code" -> bodyBuffer.append("<code>")
                "a" -> bodyBuffer.append("<a href=\"${XmlUtils.escapeXml(findHref(attributes))}\">")
                "v" -> bodyBuffer.append("<p class=\"v\">")
                "text-author" -> bodyBuffer.append("<p><em>")
                "stanza", "poem" -> bodyBuffer.append("<div class=\"poem\">")
                "epigraph" -> bodyBuffer.append("<div class=\"epigraph\">")
                "cite", "blockquote" -> bodyBuffer.append("<blockquote class=\"cite\">")
                "empty-line" -> bodyBuffer.append("<p>&#160;</p>")
                "section" -> {
                    // A nested section only raises the depth and leaves the current Section as it
                    // is.
                    if (sectionDepth == 0) flushSection()
                    sectionDepth++
                }
                "title" -> titleBuffer.setLength(0)
                "image" -> findHref(attributes).trimStart('#').takeIf { it.isNotEmpty() }
                    ?.let { bodyBuffer.append("<img src=\"images/${XmlUtils.escapeXml(it)}\" alt=\"\"/>") }
                "img" -> attributes["src"]?.takeIf { it.isNotEmpty() }
                    ?.let { bodyBuffer.append("<img src=\"images/${XmlUtils.escapeXml(it)}\" alt=\"\"/>") }
                "br" -> bodyBuffer.append("<br/>")
                "table" -> bodyBuffer.append("<table>")
                "tr" -> bodyBuffer.append("<tr>")
                "td", "th" -> {
                    // th is written as td.
                    bodyBuffer.append("<td>")
                }
                "ol", "ul" -> bodyBuffer.append("<$name>")
                "li" -> bodyBuffer.append("<li>")
            }
        }

        override fun onText(text: String) {
            when {
                // This branch comes before the inBook check, so binaries are captured wherever
                // they appear. Title text stays unescaped here because it is escaped when emitted
                // as h2.
                currentBinary != null || (tagStack.contains("book-title") && bookTitle == null) -> {
                    textBuffer.append(text)
                }
                !inBook -> Unit
                inTitle -> {
                    titleBuffer.append(text)
                }
                else -> bodyBuffer.append(XmlUtils.escapeXml(text))
            }
        }

        override fun onEndTag(tag: String) {
            val name = localName(tag)
            if (name == "binary" && currentBinary != null) {
                // The entry is stored as (content-type, base64 text) under the binary's id.
                binaries[currentBinary!!.first] = currentBinary!!.second to textBuffer.toString()
                currentBinary = null
                textBuffer.setLength(0)
            } else if (name == "book-title" && bookTitle == null) {
                // The first non-blank book-title wins. A blank one stays null, so a later one can
                // still set it.
                bookTitle = textBuffer.toString().trim().ifEmpty { null }
            } else if (name == "body" || name == "fb3-body") {
                inBook = false
            } else if (inBook) {
                when (name) {
                    "p" -> {
                        if (inTitle) {
                            // The space keeps the words of adjacent title paragraphs apart before
                            // whitespace is collapsed.
                            titleBuffer.append(' ')
                        } else {
                            bodyBuffer.append("</p>")
                            if (!blockElementFollows(1)) flushText()
                        }
                    }
                    "subtitle" -> bodyBuffer.append("</p>")
                    "emphasis", "em" -> bodyBuffer.append("</em>")
                    "strong" -> bodyBuffer.append("</strong>")
                    "strikethrough", "strike" -> bodyBuffer.append("</s>")
                    "underline" -> bodyBuffer.append("</u>")
                    "sup" -> bodyBuffer.append("</sup>")
                    "sub" -> bodyBuffer.append("</sub>")
                    "code" -> bodyBuffer.append("</code>")
                    "a" -> bodyBuffer.append("</a>")
                    "v" -> bodyBuffer.append("</p>")
                    "text-author" -> bodyBuffer.append("</em></p>")
                    "stanza", "poem" -> {
                        bodyBuffer.append("</div>")
                        // Within a poem, stanzas stay in the poem's entry, and the outer poem
                        // close flushes.
                        if (!tagStack.dropLast(1).contains("poem")) flushText()
                    }
                    "epigraph" -> {
                        bodyBuffer.append("</div>")
                        if (!tagStack.dropLast(1).contains("poem")) flushText()
                    }
                    "cite", "blockquote" -> {
                        bodyBuffer.append("</blockquote>")
                        // Closing a container flushes everything gathered inside it as one entry.
                        flushText()
                    }
                    "section" -> {
                        // Pending text is flushed, but the Section changes only at the next
                        // top-level section start.
                        sectionDepth--
                        flushText()
                    }
                    "title" -> {
                        val title = XmlUtils.collapseWhitespace(titleBuffer.toString())
                        if (title.isNotEmpty()) {
                            // Every non-empty title becomes an h2, but only a title arriving
                            // before any paragraph names the section. Text is flushed first so the
                            // heading keeps its place in document order.
                            if (currentSection.title == null && currentSection.paragraphs.isEmpty()) {
                                currentSection.title = title
                            }
                            flushText()
                            currentSection.paragraphs.add("<h2>${XmlUtils.escapeXml(title)}</h2>")
                        }
                    }
                    "table" -> {
                        bodyBuffer.append("</table>")
                        flushText()
                    }
                    "tr" -> bodyBuffer.append("</tr>")
                    "td", "th" -> {
                        bodyBuffer.append("</td>")
                    }
                    "ul", "ol" -> {
                        bodyBuffer.append("</$name>")
                        flushText()
                    }
                    "li" -> bodyBuffer.append("</li>")
                }
            }
            // The stack is popped only when the top matches, so a mismatched end tag leaves it
            // unchanged.
            if (tagStack.lastOrNull() == name) tagStack.removeAt(tagStack.size - 1)
        }

        // Matches href under any namespace prefix and returns an empty string when none is
        // present.
        private fun findHref(attributes: Map<String, String>): String =
            attributes.entries.firstOrNull { localName(it.key) == "href" }?.value ?: ""
    }
}
