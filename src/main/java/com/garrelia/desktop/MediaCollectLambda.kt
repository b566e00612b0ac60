/*
 * Runs one source's metadata lookup and folds its outcome into a shared MetadataRow, re-merging
 * all sources' results each time one finishes.
 */
package com.garrelia.desktop

import com.garrelia.core.media.MediaMetadataOptions
import com.garrelia.core.media.MediaMetadataParser
import com.garrelia.core.media.MediaMetadataQuery
import com.garrelia.core.media.MetadataSource
import kotlinx.coroutines.CoroutineScope

class MediaCollectLambda(
    private val manager: BookMetadataManager,
    private val source: MetadataSource,
    private val query: MediaMetadataQuery,
    private val options: MediaMetadataOptions,
    private val row: MetadataRow,
    private val sources: List<MetadataSource>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val ed = manager.mediaMetadataClient.findMatch(source, query, options)
        // Stores this source's outcome, then removes the source from selectedList.
        row.selectionMap[source] = ed
        row.selectedList.remove(source)
        // Rebuilds items from every source's stored results in the order of sources. Sources
        // without an outcome yet contribute nothing, so with sources A and B and only A finished,
        // only A's results are sorted against the query.
        row.items = MediaMetadataParser.sortSubjects(
            sources.flatMap { row.selectionMap[it]?.results ?: emptyList() },
            query,
        )
    }
}
