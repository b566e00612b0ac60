/*
 * Searches one metadata source, stores its outcome in the shared results map and removes the
 * source from the pending list. It then rebuilds the ranked entries from every source in the
 * options, so outcomes already stored for other sources stay in the ranking.
 */
package com.garrelia.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garrelia.core.client.BookSearchClient
import com.garrelia.core.client.BookSearchClient.SourceOutcome
import com.garrelia.core.client.MetadataSearchOptions
import com.garrelia.core.client.MetadataSource
import kotlinx.coroutines.CoroutineScope

/** Coroutine task: queries one source, stores its outcome and re-ranks the entries of all selected sources. */
class RefreshSelectionTask(
    private val manager: BookMetadataManager,
    private val source: MetadataSource,
    private val query: com.garrelia.core.client.MetadataQuery,
    private val options: MetadataSearchOptions,
    private val results: SnapshotStateMap<MetadataSource, SourceOutcome>,
    private val pending: SnapshotStateList<MetadataSource>,
    private val state: ExpansionState,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val outcome = manager.imageFetcher.search(source, query, options)
        results[source] = outcome
        pending.remove(source)
        val collected = ArrayList<com.garrelia.core.client.MetadataResult>()
        // Sources with no stored outcome add nothing: with A and B selected and only A done, just
        // A's results are ranked.
        for (selected in options.sources) collected.addAll(results[selected]?.results ?: emptyList())
        state.entries = BookSearchClient.parsers.rankResults(collected, query)
    }
}
