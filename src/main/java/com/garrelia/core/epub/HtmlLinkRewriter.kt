package com.garrelia.core.epub

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Entities

/**
 * Rewrites the links of an HTML document and writes it back out as an XHTML document, as an EPUB
 * content document must be.
 */
object HtmlLinkRewriter {

    /** Attributes that hold a link to another file of the book. */
    private val linkAttributes = listOf("href", "src", "poster", "data", "xlink:href")

    /**
     * [html] as XHTML, every link attribute passed through [rewrite]. A document without a
     * title gets [title].
     */
    fun rewrite(html: String, title: String, rewrite: (String) -> String): String {
        val document = Jsoup.parse(html)
        for (element in document.allElements) {
            for (name in linkAttributes) {
                if (element.hasAttr(name)) element.attr(name, rewrite(element.attr(name)))
            }
        }
        if (document.title().isBlank()) document.title(title)
        document.outputSettings()
            .syntax(Document.OutputSettings.Syntax.xml)
            .escapeMode(Entities.EscapeMode.xhtml)
            .charset(Charsets.UTF_8)
            .prettyPrint(false)
        val root = document.child(0)
        root.attr("xmlns", "http://www.w3.org/1999/xhtml")
        if (document.allElements.any { it.hasAttr("epub:type") }) root.attr("xmlns:epub", "http://www.idpf.org/2007/ops")
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE html>\n" + root.outerHtml()
    }
}
