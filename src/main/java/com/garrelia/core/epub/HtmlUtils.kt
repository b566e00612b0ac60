package com.garrelia.core.epub

/** Helpers for the HTML pages generated from books. */
object HtmlUtils {

    /** Stylesheet for tables in generated pages. */
    val TABLE_STYLE =
        "table { border-collapse: collapse; } td { border: 1px solid #999; padding: 0.2em 0.5em; vertical-align: top; }"

    private val idPattern = Regex("\\sid=\"([^\"]+)\"")
    private val anchorLinkPattern = Regex("href=\"#([^\"]+)\"")

    /** Escapes text for use inside a double-quoted attribute. */
    fun escapeAttribute(text: String): String =
        XmlUtils.escapeXml(text).replace("\"", "&quot;")

    /** Whether a stylistic option means "enabled". */
    fun isEnabled(value: String?): Boolean {
        val lowered = value?.lowercase()
        return lowered !in setOf("0", "false", "off", "none")
    }

    /** Returns the link target if it uses an allowed (or no) URL scheme, else null. */
    fun sanitizeLink(href: String): String? {
        val scheme = href.trim().substringBefore(':', "").lowercase()
        val hasScheme = href.substringBefore('/').contains(':')
        return href.takeIf { !hasScheme || scheme in setOf("http", "https", "mailto", "ftp", "tel") }
    }

    /** Builds documents from paragraphs, a non-null title opening a new chapter. */
    fun buildParts(paragraphs: List<Pair<String, String?>>, nameFormat: String, firstIndex: Int = 0): List<HelpDocument> {
        val chapters = mutableListOf<Pair<String?, MutableList<String>>>()
        for ((id, title) in paragraphs) {
            if (title != null || chapters.isEmpty()) chapters += title to mutableListOf()
            chapters.last().second += id
        }
        val parts = mutableListOf<HelpDocument>()
        for ((title, ids) in chapters) {
            for ((i, page) in SinglePageHelp.splitIntoPages(ids).withIndex()) {
                parts += HelpDocument(XmlUtils.format(nameFormat, firstIndex + parts.size), if (i == 0) title else null, page)
            }
        }
        return parts
    }

    /** Repoints anchor links outside a document to the right output part. */
    fun relinkAnchors(documents: List<HelpDocument>): List<HelpDocument> {
        val anchorOwners = HashMap<String, String>()
        for (document in documents) {
            for (id in idPattern.findAll(document.content)) {
                anchorOwners.putIfAbsent(id.groupValues[1], document.path)
            }
        }
        return documents.map { document ->
            if ("href=\"#" !in document.content) return@map document
            HelpDocument(
                document.path,
                document.title,
                anchorLinkPattern.replace(document.content) { match ->
                    val owner = anchorOwners[match.groupValues[1]]
                    if (owner == null || owner == document.path) {
                        match.value
                    } else {
                        """href="$owner#${match.groupValues[1]}""""
                    }
                },
            )
        }
    }
}
