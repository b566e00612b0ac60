package com.garrelia.core.opds

import java.net.URI

/** URL resolution and feed-to-browse conversion for OPDS feeds. */
object OpdsBrowser {
    /** Resolve a possibly-relative URL against [baseUrl]; null for malformed URLs. */
    fun resolveUrl(href: String, baseUrl: String?): String? = try {
        // Spaces are encoded first because URI rejects them.
        if (baseUrl == null) URI(href.replace(" ", "%20")).toString() else URI(baseUrl).resolve(href.replace(" ", "%20")).toString()
    } catch (_: Exception) {
        null
    }

    fun toBrowseResult(feed: OPDSFeed, baseUrl: String): FeedResult {
        val books = feed.entries.filter { it.hasAcquisitionLink }.map { it.toBookRecord(baseUrl) }
        // If any entry is a book, the feed's navigation entries are dropped.
        if (books.isNotEmpty()) return FeedResult.Books(books)
        val browseEntries = feed.entries.mapNotNull { e ->
            e.findNavigationUrl(baseUrl)?.let { BrowseEntry(e.title, it) }
        }
        return if (browseEntries.isEmpty()) FeedResult.Empty else FeedResult.Links(browseEntries)
    }
}
