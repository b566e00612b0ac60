package com.garrelia.core.epub

import java.nio.ByteBuffer

/**
 * Adapts a [ChmFile] to the [Book] contract. HTML resources carry the charset
 * their bytes should be decoded with.
 */
class ChmHelpBook(data: ByteArray) : Book {

    private val reader = ChmFile(data)

    private val pages: List<BookChapter>
    private val tocEntries: List<BookTOCEntry>

    private val title: String? = reader.getTitle()

    init {
        val topics = reader.getTopics()
        // A file with no topics is rejected here, so pages and tocEntries are never empty.
        if (topics.isEmpty()) throw NoPagesException()
        pages = topics.map { BookChapter(EpubPaths.normalizePath(it.path), it.title) }
        tocEntries = topics.map { BookTOCEntry(it.title, EpubPaths.normalizePath(it.path)) }
    }

    override val name: String? get() = title

    override fun getResource(path: String): HelpResource? {
        val entry = reader.findEntry(EpubPaths.normalizePath(path)) ?: return null
        // A failed read is treated the same as a missing entry.
        val data = runCatching { reader.readEntry(entry) }.getOrNull() ?: return null
        val mime = EpubPaths.mimeTypeOf(entry.path)
        if (mime != "text/html" && mime != "application/xhtml+xml") {
            return HelpResource(data, mime)
        }
        // Invalid bytes become replacement characters rather than failing. Lowercasing makes the
        // "charset" test ignore case.
        val head = String(data, 0, minOf(data.size, 2048), Charsets.UTF_8).lowercase()
        val hasBom = data.size >= 3 && data[0] == 0xEF.toByte() &&
                data[1] == 0xBB.toByte() && data[2] == 0xBF.toByte()
        // newDecoder() reports malformed input instead of replacing it, so this succeeds only for
        // strictly valid UTF-8.
        val strictUtf8 = runCatching {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data))
        }.isSuccess
        // A page that declares a charset or starts with a BOM is left to detection;
        // otherwise UTF-8 when the bytes decode strictly, else the file's own charset.
        val effective = if ("charset" in head || hasBom) {
            // Null leaves the choice to decodeText, which tries valid UTF-8 and then the declared
            // charset.
            null
        } else if (strictUtf8) {
            "utf-8"
        } else {
            reader.getCharset()
        }
        return HelpResource(data, "text/html", effective)
    }

    override val toc: List<BookTOCEntry> get() = tocEntries

    override val spine: List<BookChapter> get() = pages

    class NoPagesException : Exception("The help file has no pages")
}
