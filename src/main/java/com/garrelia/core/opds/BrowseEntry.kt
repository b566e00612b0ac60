package com.garrelia.core.opds

import kotlinx.serialization.Serializable

@Serializable
data class BrowseEntry(
    val title: String,
    val url: String,
) {
    val link: String get() = url

    /**
     * Drops zero-only decimals, e.g. "Vol 2.00" → "Vol 2"; "2.05" and "1.50" stay unchanged.
     */
    fun stripZeroDecimals(): String = title.replace(Regex("""(\d+)\.0+(?=\D|$)"""), "$1")

    /**
     * Last path segment of the entry URL, lowercased, e.g. ".../opds/category/science"
     * → "science".
     */
    val lastPathSegment: String
        get() = url.substringBefore('?').trimEnd('/').substringAfterLast('/').lowercase()

    companion object {
        /**
         * Turns an OPDS feed into its browse entries, dropping the "All Books" link.
         * Returns an empty list when the feed holds no links.
         */
        fun fetchEntries(feed: OPDSFeed, baseUrl: String): List<BrowseEntry> {
            val result = OpdsBrowser.toBrowseResult(feed, baseUrl)
            return when (result) {
                is FeedResult.Links -> result.links.filter {
                    // Query string and trailing slash are ignored, so ".../opds/books/?sort=title"
                    // is also dropped.
                    !it.url.substringBefore('?').trimEnd('/').endsWith("/opds/books")
                }
                else -> emptyList()
            }
        }
    }
}
