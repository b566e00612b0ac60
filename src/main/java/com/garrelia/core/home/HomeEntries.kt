package com.garrelia.core.home

import com.garrelia.core.client.CalibreTransport
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.opds.FeedResult
import com.garrelia.core.opds.OpdsBrowser

/**
 * The entries to surface on the connection's first screen: the shelves from
 * the server's shelf index, followed by the built-in discover lists. A failed
 * shelf-index fetch leaves only the built-in lists.
 */
suspend fun fetchHomeEntries(client: CalibreTransport): List<BrowseEntry> {
    val shelfIndexUrl = "${client.opdsRoot}/shelfindex"
    // Any failure while fetching or converting the shelf index leaves an empty list, so the
    // built-ins still show.
    val shelfEntries = runCatching {
        val result = OpdsBrowser.toBrowseResult(
            client.fetchFeed(shelfIndexUrl), shelfIndexUrl,
        )
        (result as? FeedResult.Links)?.links.orEmpty()
    }.getOrDefault(emptyList())

    // The built-in discover lists among the client's browse entries.
    val builtins = client.browseEntries.filter {
        // Built-ins are matched on the last path segment only.
        it.lastPathSegment in HOME_BUILTINS
    }
    // Only links with "/shelf/" in the href count as shelves, and they come before the built-ins.
    return shelfEntries.filter { it.url.contains("/shelf/") } + builtins
}

private val HOME_BUILTINS = setOf("new", "hot", "rated", "discover", "readbooks", "unreadbooks")
