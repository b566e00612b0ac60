package com.garrelia.core.epub

import com.garrelia.core.client.HtmlHelper

/** A book backed by a Mobipocket file. */
class MobiBook(data: ByteArray) : Book {

    private val reader = MobiReader(data)
    override val name: String? = reader.title().ifEmpty { null }

    private val manifest: List<BookChapter>
    override val toc: List<TocEntry>

    // contents held in memory, keyed by lowercase path
    private val textFiles = mutableMapOf<String, ByteArray>()
    private val imageFiles: Map<String, ByteArray>
    private val styleFiles: Map<String, ByteArray>

    init {
        val chapters = mutableListOf<BookChapter>()
        for (chapter in reader.parts()) {
            val path = chapter.name.lowercase()
            textFiles[path] = HtmlFixer.expandSelfClosingTags(chapter.html).toByteArray()
            chapters += BookChapter(chapter.name, extractTitle(chapter.html))
        }
        manifest = chapters
        // The book's own contents name the chapters; without them, each part's heading does.
        toc = reader.contents().map { TocEntry(it.title, it.part, it.anchor, it.level) }
            .ifEmpty { chapters.mapNotNull { book -> book.title?.let { TocEntry(it, book.path) } } }

        val images = mutableMapOf<String, ByteArray>()
        for (image in reader.images()) images["images/${image.name.lowercase()}"] = image.data
        imageFiles = images

        val styles = mutableMapOf<String, ByteArray>()
        for (style in reader.styles()) styles["styles/${style.name.lowercase()}"] = style.data
        styleFiles = styles
    }

    override val spine: List<BookChapter> get() = manifest

    override fun getResource(path: String): HelpResource? {
        val key = EpubPaths.normalizePath(path).lowercase()
        textFiles[key]?.let { return HelpResource(it, "text/html", "utf-8") }
        imageFiles[key]?.let { return HelpResource(it, EpubPaths.mimeTypeOf(key)) }
        styleFiles[key]?.let { return HelpResource(it, EpubPaths.mimeTypeOf(key), "utf-8") }
        return null
    }

    companion object {
        // an <h1>..<h3> or <title> names the chapter; used for the table of contents
        fun extractTitle(html: String): String? {
            // search only the opening of the document
            val head = html.take(60000)
            for (pattern in listOf("<h[1-3][^>]*>([\\s\\S]*?)</h[1-3]>", "<title[^>]*>([\\s\\S]*?)</title>")) {
                val text = Regex(pattern, RegexOption.IGNORE_CASE).find(head)
                    ?.let { HtmlHelper.toPlainText(it.groupValues[1]).split("\\s+".toRegex()).filter { w -> w.isNotEmpty() }.joinToString(" ") }
                if (!text.isNullOrEmpty() && text.length <= 120) return text
            }
            return null
        }
    }
}
