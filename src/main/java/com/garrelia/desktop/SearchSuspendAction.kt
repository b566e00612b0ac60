/*
 * Suspending action that clears the search manager's index when run.
 */
package com.garrelia.desktop

import com.garrelia.core.search.SearchManager
import kotlinx.coroutines.CoroutineScope

private class SearchSuspendAction(
    private val manager: SearchManager,
) {
    suspend fun run(scope: CoroutineScope) {
        manager.clearIndex()
    }
}
