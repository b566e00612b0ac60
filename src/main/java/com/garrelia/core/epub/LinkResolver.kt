package com.garrelia.core.epub

/** Classifies a link like "c3.xhtml#note1", relative to the document it sits in. */
object LinkResolver {

    private val schemePattern = Regex("""^([A-Za-z][A-Za-z0-9+.-]*):""")
    private val externalSchemes = setOf("http", "https", "mailto", "tel", "sms")

    /**
     * Returns null for a blank link and for any scheme not listed, such as "javascript:" or
     * "data:".
     */
    fun resolve(link: String, basePath: String): Link? {
        val target = link.trim()
        if (target.isEmpty()) return null
        // A link with a scheme leads outside the book only for the listed schemes.
        schemePattern.find(target)?.let { match ->
            val scheme = match.groupValues[1].lowercase()
            // The scheme is matched case-insensitively, but the url keeps the link's own text.
            return if (scheme in externalSchemes) Link.Outside(target) else null
        }
        // A bare fragment points into the current document.
        if (target.startsWith("#")) {
            val fragment = EpubPaths.decodePath(target.substring(1)).ifEmpty { null }
            return Link.InBook(basePath, fragment)
        }
        // This drops any query string and resolves the path against basePath's folder.
        val (path, fragment) = EpubPaths.resolveHref(target, basePath)
        return Link.InBook(path, fragment?.takeIf { it.isNotEmpty() })
    }
}
