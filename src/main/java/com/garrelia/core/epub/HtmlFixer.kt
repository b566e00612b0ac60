package com.garrelia.core.epub

/**
 * Expands self-closing non-void tags such as `<div/>` into an explicit start
 * and end tag, since HTML parsers treat them as unclosed.
 */
public object HtmlFixer {
    private val VOID_TAGS: Set<String> = setOf(
        "area", "base", "br", "col", "embed", "hr", "img", "input",
        "link", "meta", "param", "source", "track", "wbr",
    )
    /**
     * Group 2 keeps the attributes with their leading space, and trailing space before "/>" is
     * dropped. For example, `<div class="a" />` becomes `<div class="a"></div>`.
     */
    private val SELF_CLOSING: Regex = Regex("<([A-Za-z][\\w:.-]*)((?:\\s[^<>]*?)?)\\s*/>")

    public fun expandSelfClosingTags(html: String): String {
        if ("/>" !in html) return html
        return SELF_CLOSING.replace(html) { match ->
            val name = match.groupValues[1]
            // The void check ignores case, but the tag name is kept as written.
            if (name.lowercase() in VOID_TAGS) match.value
            else "<$name${match.groupValues[2]}></$name>"
        }
    }

    /** Applies the expansion to an HTML resource (also for application/xhtml+xml). */
    public fun normalizeResource(r: HelpResource): HelpResource {
        if (r.mimeType != "application/xhtml+xml" && r.mimeType != "text/html") return r
        val fixed = expandSelfClosingTags(TextDecoder.decode(r.data))
        // The output is always UTF-8 labelled text/html, whatever the input type was.
        return HelpResource(fixed.toByteArray(Charsets.UTF_8), "text/html", "utf-8")
    }
}
