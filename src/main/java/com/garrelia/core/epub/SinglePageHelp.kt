/*
 * Presents prepared help documents as a Book: each document becomes a spine page, titled ones also
 * become TOC entries, and getResource wraps a matched document's body in a UTF-8 HTML page. Paths
 * are normalized and matched case-insensitively; unmatched paths go to resourceLoader.
 */
package com.garrelia.core.epub

/**
 * Help-source [Book] over a set of prepared help documents. Each document is one
 * page; paths without a document resolve through [resourceLoader].
 */
class SinglePageHelp(
    private val title: String?,
    documents: List<HelpDocument>,
    private val style: String = "",
    private val resourceLoader: (String) -> HelpResource? = { null },
) : Book {

    private val pages: List<BookChapter>
    private val tocEntries: List<BookTOCEntry>
    private val anchors = HashMap<String, String>()

    init {
        // An empty list becomes one untitled index.html page with empty content, so the spine is
        // never empty.
        val docs = documents.ifEmpty {
            listOf(HelpDocument("index.html", null, ""))
        }
        pages = docs.map { BookChapter(it.path, it.title) }
        // Untitled documents stay in the spine but get no TOC entry.
        tocEntries = docs.mapNotNull { d -> d.title?.let { BookTOCEntry(it, d.path) } }
        // putIfAbsent keeps the first document when paths repeat or differ only by case.
        docs.forEach { d -> anchors.putIfAbsent(d.path.lowercase(), d.content) }
    }

    override val name: String? get() = title

    override fun getResource(path: String): HelpResource? {
        val normalized = EpubPaths.normalizePath(path)
        val body = anchors[normalized.lowercase()] ?: return resourceLoader(normalized)
        // Only the title is escaped; body and style are inserted as raw HTML.
        val html =
            """
        <!DOCTYPE html>
        <html><head><meta charset="utf-8"><title>${XmlUtils.escapeXml(name ?: "")}</title>
        <style>p { margin: 0 0 0.8em 0; } h1, h2, h3 { margin: 1em 0 0.6em 0; } img { max-width: 100%; } $style</style></head>
        <body>
        $body
        </body></html>
        """.trimIndent()
        return HelpResource(html.toByteArray(Charsets.UTF_8), "text/html", "utf-8")
    }

    override val toc: List<BookTOCEntry> get() = tocEntries

    override val spine: List<BookChapter> get() = pages

    companion object {
        /**
         * Joins the [content] blocks in order into chunks of at most [maxChunkBytes]
         * characters; a block that alone exceeds the limit becomes its own chunk.
         */
        fun splitIntoPages(content: List<String>, maxChunkBytes: Int = 40_000): List<String> {
            val pages = mutableListOf<String>()
            val chunk = StringBuilder()
            fun flush() {
                if (chunk.isNotEmpty()) {
                    pages.add(chunk.toString())
                    chunk.setLength(0)
                }
            }
            for (block in content) {
                // With limit 10, blocks of 6 and 6 give two chunks, while an oversized first block
                // still goes into the empty chunk.
                if (chunk.length + block.length > maxChunkBytes && chunk.isNotEmpty()) flush()
                chunk.append(block)
            }
            flush()
            return pages
        }
    }
}
