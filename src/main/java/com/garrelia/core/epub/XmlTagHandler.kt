package com.garrelia.core.epub

import java.io.ByteArrayInputStream
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * SAX handler that reports start tags with their attributes, end tags and text.
 * External entities resolve to empty input.
 */
public abstract class XmlTagHandler : DefaultHandler() {
    public abstract fun onStartTag(name: String, attributes: Map<String, String>)
    public abstract fun onEndTag(name: String)
    public abstract fun onText(text: String)

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
        // Attributes keep document order. A later attribute with the same name replaces an earlier
        // one.
        val map = LinkedHashMap<String, String>()
        for (i in 0 until attributes.length) {
            // Prefer the qualified name; fall back to the local name when it is empty.
            val name = attributes.getQName(i).ifEmpty { attributes.getLocalName(i) }
            map[name] = attributes.getValue(i)
        }
        // Prefixed names such as "w:style" stay prefixed. The local name is used only when qName
        // is null or empty.
        onStartTag(qName?.ifEmpty { localName.orEmpty() } ?: localName.orEmpty(), map)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        onEndTag(qName?.ifEmpty { localName.orEmpty() } ?: localName.orEmpty())
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        // SAX may split one text run over several calls, so onText can fire more than once per
        // text node.
        onText(String(ch, start, length))
    }

    /**
     * External entities and DTDs therefore add no content, and nothing is read from files or the
     * network.
     */
    override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
        InputSource(ByteArrayInputStream(ByteArray(0)))
}
