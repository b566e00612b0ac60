package com.garrelia.core.search

/**
 * One hit returned by recoll-webui's /json.
 *
 * @property path Local path of the result
 * @property calibreID Extracted Calibre book ID if possible
 * @property title Title of the result
 * @property author Author of the result
 * @property snippetHTML Html snippet of the content search
 * @property mimeType Original mimetype of the search result
 */
data class RecollHit(
    val path: String,
    val calibreID: Int?,
    val title: String,
    val author: String,
    val snippetHTML: String,
    val mimeType: String,
) {
    /** Snippet with the UI's highlight spans swapped for bold tags. */
    val highlightedSnippet: String
        get() = Regex(
            "<span class=\"search-result-highlight\">(.*?)</span>"
        ).replace(snippetHTML, "<b>$1</b>")
}
