/*
 * Fetches one page's link list from the page source via getPageHighlights, turning any thrown
 * exception into null.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.LinkResolver
import kotlinx.coroutines.CoroutineScope

internal class LinkFetcher(
    private val pageSource: PageSource,
    private val pageIndex: Int,
) {

    fun fetchLinks(scope: CoroutineScope): List<LinkResolver.Link>? =
        runCatching { pageSource.getPageHighlights(pageIndex) }.getOrNull()
}
