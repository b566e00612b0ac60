package com.garrelia.core.epub

import java.io.ByteArrayInputStream
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * A SAX handler that tracks an element stack and exposes small element-level
 * callbacks instead of raw SAX events.
 *
 * Subclass and override only what you need:
 * - [onElement] — called for each element outside an ignored subtree.
 *   Attributes are normalized: keys use the local name; attributes in a
 *   relationships namespace or with an `r:` prefix get the `r:` prefix.
 * - [onText] — called with each chunk of text outside an ignored subtree.
 * - [onElementClosed] — called when such an element closes.
 * - [ignoredNames] — element local names whose entire subtree should be
 *   skipped; a depth counter tracks the skipped elements.
 *
 * The handler enforces:
 * - External entities resolve to an empty source via [resolveEntity].
 * - [ElementLimitException] is thrown once the nesting depth reaches [MAX_ELEMENTS].
 */
abstract class XmlElementHandler : DefaultHandler() {
    /**
     * Count of open elements inside an ignored subtree. While it is above zero, no callbacks fire
     * and the element stack stays unchanged.
     */
    private var depth = 0
    protected val elementStack = ArrayList<String>()

    override fun resolveEntity(publicId: String?, systemId: String?): InputSource =
        InputSource(ByteArrayInputStream(ByteArray(0)))

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
        // Kept and skipped elements share one limit, so a deep ignored subtree still counts. With
        // 600 open on the stack and 400 skipped, the next start throws.
        if (elementStack.size + depth >= MAX_ELEMENTS) {
            throw ElementLimitException()
        }

        // Without namespace awareness the local name may be null or empty, so the part of the
        // qualified name after the last colon is used.
        val name = localName.ifNullOrBlank { qName.orEmpty().substringAfterLast(':') }
        // Inside an ignored subtree every descendant is skipped, whether or not its own name is
        // ignored.
        if (depth > 0 || name in ignoredNames) {
            depth += 1
            return
        }

        elementStack += name
        val attrs = HashMap<String, String>()
        for (index in 0 until attributes.length) {
            val attrLocalName = attributes.getLocalName(index).ifNullOrBlank {
                attributes.getQName(index).substringAfterLast(':')
            }
            val attrQName = attributes.getQName(index).orEmpty()
            val attrUri = attributes.getURI(index).orEmpty()
            // Relationship attributes get their own keys so `r:id` and a plain `id` on one element
            // do not overwrite each other.
            val isRelationshipsAttr = attrUri.contains("relationships") || attrQName.startsWith("r:")
            val key = if (isRelationshipsAttr) "r:$attrLocalName" else attrLocalName
            attrs[key] = attributes.getValue(index)
        }
        onElement(name, attrs)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // Mirrors startElement: each skipped element closes by decrementing, with no callback.
        if (depth > 0) {
            depth -= 1
            return
        }

        val name = localName.ifNullOrBlank { qName.orEmpty().substringAfterLast(':') }
        // The callback runs before the pop, so the closing element is still the top of
        // elementStack here.
        onElementClosed(name)
        if (elementStack.isNotEmpty()) {
            elementStack.removeAt(elementStack.lastIndex)
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (depth == 0) {
            // A parser may deliver one text run in several chunks, so onText can fire more than
            // once per text node.
            onText(String(ch, start, length))
        }
    }

    open val ignoredNames: Set<String> get() = emptySet()

    open fun onElement(name: String, attrs: Map<String, String>) {}

    open fun onElementClosed(name: String) {}

    open fun onText(text: String) {}

    /** Name of the open element [offset] levels above the current one, or null. */
    protected fun ancestorName(offset: Int = 1): String? {
        // Offset 0 is the current element and 1 its parent. Offsets past the root, or negative
        // ones, give null.
        val index = elementStack.lastIndex - offset
        return elementStack.getOrNull(index)
    }

    companion object {
        /** Maximum nesting depth of elements, skipped ones included. */
        const val MAX_ELEMENTS = 1_000

        private fun String?.ifNullOrBlank(defaultValue: () -> String): String =
            if (this.isNullOrEmpty()) defaultValue() else this
    }

    /** Thrown once the nesting depth reaches [MAX_ELEMENTS]; unwinds the SAX parse. */
    class ElementLimitException : SAXException("enough")
}
