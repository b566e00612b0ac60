/*
 * Collects paragraph HTML from Pages XML, buffering text only inside text-body, clearing it at
 * each p start and emitting it when p closes and is non-blank.
 */
package com.garrelia.core.epub

internal class PreviewTextHandler(private val paragraphs: MutableList<String>) : XmlElementHandler() {
    private val text = StringBuilder()

    override fun onElement(name: String, attributes: Map<String, String>) {
        when (name) {
            "p" -> text.clear()
            "br", "lnbr" -> text.append("<br/>")
            "tab" -> text.append(" ")
        }
    }

    override fun onText(value: String) {
        // Text is escaped because the buffer already holds markup such as the br tags.
        if ("text-body" in elementStack) text.append(XmlUtils.escapeXml(value))
    }

    override fun onElementClosed(name: String) {
        if (name == "p" && "text-body" in elementStack && text.isNotBlank()) {
            paragraphs.add("<p>$text</p>")
        }
    }
}
