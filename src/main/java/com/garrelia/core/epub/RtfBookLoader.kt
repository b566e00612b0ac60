package com.garrelia.core.epub

import java.util.HashMap

/** Converts RTF documents into a single-page book. */
object RtfBookLoader {
    fun parseRtf(
        bytes: ByteArray,
        fallbackTitle: String,
    ): Book {
        // ISO-8859-1 maps each byte to one char, so any bytes can be read. Only the first 16 bytes
        // are read, with leading BOM and whitespace trimmed.
        // A UTF-8 BOM is skipped for the check and the parser alike, so it is not shown as text.
        val text = if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) bytes.copyOfRange(3, bytes.size) else bytes
        val header = String(text, 0, text.size.coerceAtMost(16), Charsets.ISO_8859_1).trimStart('\uFEFF', ' ', '\r', '\n', '\t')

        if (!header.startsWith("{\\rtf")) {
            throw BookOpener.ReaderException("The file is not an RTF document.")
        }

        val parser = RtfParser(text)
        parser.parse()
        val resources = parser.pictures
        // A missing or blank title falls back to fallbackTitle.
        val title = parser.title?.takeIf { it.isNotBlank() } ?: fallbackTitle

        return SinglePageHelp(
            title,
            XmlUtils.toItems(parser.html, "part%04d.html"),
            HtmlUtils.TABLE_STYLE,
        ) { resource -> loadResource(resources, resource) }
    }

    private fun loadResource(
        resources: HashMap<String, ByteArray>,
        resource: String,
    ): HelpResource? {
        // A resource name with no extracted picture yields null.
        val bytes = resources[resource] ?: return null
        return HelpResource(bytes, EpubPaths.mimeTypeOf(resource))
    }
}
