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
        val header = String(bytes, 0, bytes.size.coerceAtMost(16), Charsets.ISO_8859_1).trimStart('\uFEFF', ' ', '\r', '\n', '\t')

        if (!header.startsWith("{\\rtf")) {
            throw BookOpener.ReaderException("The file is not an RTF document.")
        }

        val parser = RtfParser(bytes)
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
