/*
 * Runs the page source's text search and turns a null result into an empty list.
 */
package com.garrelia.desktop

import com.garrelia.core.search.TextPassage

/** Loads text-search results. */
internal class SearchResultsFetcher(
    private val pageSource: PageSource,
) : suspend () -> List<TextPassage> {
    override suspend fun invoke(): List<TextPassage> = pageSource.searchText() ?: emptyList()
}
