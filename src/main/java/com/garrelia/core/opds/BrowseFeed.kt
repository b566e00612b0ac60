package com.garrelia.core.opds

import com.garrelia.core.model.BookRecord

/**
 * One walkable OPDS feed in the browse view: the entries at the current URL, the optional
 * letter index with the currently selected letter, plus the optional `next` URL when the
 * feed is paged.
 *
 * Paging is additive: [loadNext] appends the next page's entries and advances the cursor.
 * All fetching goes through [FeedLoader].
 */
data class BrowseFeed(
    val phase: Phase = Phase.Loading,
    val links: List<BrowseEntry> = emptyList(),
    val books: List<BookRecord> = emptyList(),
    val letters: List<BrowseEntry> = emptyList(),
    val selectedLetter: BrowseEntry? = null,
    val next: String? = null,
) {
    enum class Phase { Loading, Links, Books, Empty }

    val hasNext: Boolean get() = next != null

    /** Fetches `url → Pair(result, nextUrl)`. */
    fun interface FeedLoader {
        suspend fun fetch(url: String): Pair<FeedResult, String?>
    }

    /** Loads the page of [letter], keeping the letter index. No-op when it is already selected. */
    suspend fun selectLetter(letter: BrowseEntry, loader: FeedLoader): BrowseFeed {
        if (letter == selectedLetter) return this
        val (result, nextUrl) = loader.fetch(letter.url)
        // toFeed builds a feed without the index, so the letters are copied back in.
        return result.toFeed(nextUrl).copy(letters = letters, selectedLetter = letter)
    }

    /** Appends the next page in place. No-op when there is no `next`. */
    suspend fun loadNext(loader: FeedLoader): BrowseFeed {
        val url = next ?: return this
        val (result, nextUrl) = loader.fetch(url)
        // Entries already held (same link, or same book id) are dropped, so a repeated page
        // changes nothing. Phase stays as it was.
        return when (result) {
            is FeedResult.Links -> copy(
                links = links + result.links.filter { entry -> links.none { it.link == entry.link } },
                next = nextUrl,
            )
            is FeedResult.Books -> copy(
                books = books + result.books.filter { book -> books.none { it.id == book.id } },
                next = nextUrl,
            )
            // An empty page ends paging even if the server sent a next URL.
            FeedResult.Empty -> copy(next = null)
        }
    }

    /**
     * Pages through [next] until the feed is exhausted (capped so a misbehaving server cannot
     * loop forever).
     */
    suspend fun loadAll(loader: FeedLoader): BrowseFeed {
        var feed = this
        var safety = 0
        // The counter caps the walk at 400 fetches, and it is only bumped while hasNext holds.
        while (feed.hasNext && safety++ < 400) {
            val before = feed.links.size + feed.books.size
            feed = feed.loadNext(loader)
            // Stops early once a page added nothing and cleared next. A page of only duplicates
            // that still carries a next URL keeps the walk going until the cap.
            if (feed.links.size + feed.books.size == before && !feed.hasNext) break
        }
        return feed
    }

    companion object {
        /**
         * Loads a feed. When every entry of a link feed is a `/letter/` link, the entries become
         * the letter index and the first letter's page is loaded as well.
         */
        suspend fun fetchFeed(url: String, loader: FeedLoader): BrowseFeed {
            val (result, next) = loader.fetch(url)
            // Only a non-empty link feed whose every URL contains "/letter/" counts as an index.
            // An empty or mixed feed is returned as is.
            val letters = (result as? FeedResult.Links)?.links
                ?.takeIf { entries -> entries.isNotEmpty() && entries.all { it.url.contains("/letter/") } }
                ?: return result.toFeed(next)
            val first = letters.first()
            // This is a second fetch, and the index page's own next URL is dropped in favour of
            // the first letter's.
            val (letterResult, letterNext) = loader.fetch(first.url)
            return letterResult.toFeed(letterNext).copy(letters = letters, selectedLetter = first)
        }

        private fun FeedResult.toFeed(next: String?): BrowseFeed = when (this) {
            is FeedResult.Links -> BrowseFeed(phase = Phase.Links, links = links, next = next)
            is FeedResult.Books -> BrowseFeed(phase = Phase.Books, books = books, next = next)
            FeedResult.Empty -> BrowseFeed(phase = Phase.Empty, next = next)
        }

        /** True when the last path segment of [url] (query and trailing slashes ignored) is `shelfindex`. */
        fun isShelfIndex(url: String): Boolean =
            url.substringBefore('?').trimEnd('/').substringAfterLast('/').equals("shelfindex", ignoreCase = true)

        /**
         * Returns the shelf id when the path of [url] ends in `shelf/<id>`, or `null` for any
         * other shape.
         */
        fun parseShelfIndex(url: String): Int? {
            // Example: "/opds/shelf/12/?x=1" ends in "shelf", "12" and gives 12, while "shelf/abc"
            // gives null.
            val parts = url.substringBefore('?').trimEnd('/').split('/')
            if (parts.size < 2 || !parts[parts.size - 2].equals("shelf", ignoreCase = true)) return null
            return parts.last().toIntOrNull()
        }

        /**
         * Filters [entries] to those whose title contains [query] (case-insensitive). A blank
         * query returns [entries] unchanged.
         */
        fun filterEntries(entries: List<BrowseEntry>, query: String): List<BrowseEntry> {
            // Trimming makes a whitespace-only query count as blank.
            val q = query.trim()
            if (q.isEmpty()) return entries
            return entries.filter { it.title.contains(q, ignoreCase = true) }
        }
    }
}
