/*
 * Holds a search hit; invoking it passes the hit's page and frames to the callback.
 */
package com.garrelia.desktop

import com.garrelia.core.markup.InkRect
import com.garrelia.core.markup.MarkupSearch.SearchHit

/** Lambda capturing SearchHit. */
private class PageSelectAction(
    private val callback: (Int, List<InkRect>) -> Unit,
    private val hit: SearchHit,
) : () -> Unit {
    override fun invoke() {
        callback(hit.page, hit.frames)
    }
}
