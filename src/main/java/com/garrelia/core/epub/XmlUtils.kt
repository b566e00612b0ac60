package com.garrelia.core.epub

import java.io.StringReader
import java.nio.charset.Charset
import java.util.Base64
import java.util.Locale
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

internal object XmlUtils {
    private const val XML_DECLARATION_PRESCAN_SIZE = 200
    /**
     * External entities and external DTD loading are turned off. A parser that rejects a feature
     * name keeps its default for it.
     */
    private val FEATURES_TO_DISABLE =
        listOf(
            "http://xml.org/sax/features/external-general-entities",
            "http://xml.org/sax/features/external-parameter-entities",
            "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        )

    /**
     * Values may be double-quoted, single-quoted or unquoted.
     */
    private val attributePattern = Regex("""([\w:-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""")

    /**
     * Minimal XML escaping of a text.
     * Order matters: `&` first so as not to double-escape.
     */
    fun escapeXml(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Collapses all whitespace runs to a single space, trimming both ends. */
    fun collapseWhitespace(text: String): String =
        buildString {
            var pendingSpace = false
            for (ch in text) {
                if (ch.isWhitespace()) {
                    // Leading whitespace never sets the flag, and trailing whitespace is dropped
                    // because a space is only written before the next character.
                    if (isNotEmpty()) pendingSpace = true
                } else {
                    if (pendingSpace) append(' ')
                    pendingSpace = false
                    append(ch)
                }
            }
        }

    /** Locale.ROOT formatting, independent of the user locale. */
    fun format(
        template: String,
        vararg args: Int
    ): String = String.format(Locale.ROOT, template, *args.toTypedArray())

    /**
     * Wraps the pages from [SinglePageHelp.splitIntoPages] into help documents titled
     * `format(titleFormat, index)`.
     */
    fun toItems(pages: List<String>, titleFormat: String): List<HelpDocument> =
        SinglePageHelp
            .splitIntoPages(pages)
            .mapIndexed { index, content -> HelpDocument(format(titleFormat, index), null, content) }

    /**
     * Names are lowercased. If a name repeats, the last value wins. An empty quoted value gives
     * "".
     */
    fun parseAttributes(attrs: String): Map<String, String> =
        attributePattern.findAll(attrs).associate { match ->
            match.groupValues[1].lowercase() to
                match.groupValues[2].ifEmpty {
                    match.groupValues[3].ifEmpty { match.groupValues[4] }
                }
        }

    /** Decodes a Base64 string (MIME decoder, tolerant of characters outside the alphabet). Null if invalid. */
    fun decodeBase64(value: String?): ByteArray? = value?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() }

    /** @return true if the XML was parsed without an exception. */
    fun parseXml(
        data: ByteArray,
        handler: DefaultHandler
    ): Boolean {
        // The prescan only sees the start of the document: an encoding declared after
        // [XML_DECLARATION_PRESCAN_SIZE] bytes is not detected (we then fall back on the decoder).
        val prefix = String(data, 0, minOf(data.size, XML_DECLARATION_PRESCAN_SIZE), Charsets.ISO_8859_1)
        // ISO-8859-1 maps each byte to one char, so the prefix can be scanned whatever the real
        // encoding.
        val declaredEncodingMatch = Regex("""<\?xml[^>]*encoding\s*=\s*["']([^"']+)["']""").find(prefix)

        // An unknown or unsupported encoding name gives null, and decoding falls back on
        // TextDecoder.decode.
        val xmlText =
            (
                declaredEncodingMatch
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.let { encoding ->
                        runCatching { String(data, Charset.forName(encoding)) }.getOrNull()
                    }
                    ?: TextDecoder.decode(data)
            ).removePrefix("\uFEFF")
                .replaceFirst(Regex("""^\s*<\?xml[^>]*\?>"""), "")

        val factory =
            SAXParserFactory.newInstance().apply {
                FEATURES_TO_DISABLE.forEach { feature ->
                    runCatching { setFeature(feature, false) }
                }
            }

        // Any parse failure returns false, but the handler may already have received events from
        // before the error.
        return try {
            factory.newSAXParser().parse(InputSource(StringReader(xmlText)), handler)
            true
        } catch (e: Exception) {
            false
        }
    }
}
