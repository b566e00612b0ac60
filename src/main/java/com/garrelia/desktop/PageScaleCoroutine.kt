/*
 * Searches page notes for a query, loading and rescaling each page's notes on demand.
 */
package com.garrelia.desktop

import com.garrelia.core.markup.MarkupSearch
import com.garrelia.core.markup.MarkupSearch.SearchHit
import com.garrelia.core.markup.PageEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.runAsync(
    query: String,
    editor: PageEditor,
    pageSource: PageSource,
    scale: (Int) -> Double,
): List<SearchHit> = MarkupSearch.searchNotes(
    query = query,
    pageCount = editor.pageCount,
    noteAt = { idx ->
        ensureActive()
        try {
            // A page with no notes gives null, as does any failure reading or scaling it.
            pageSource.getPageNotes(idx)?.let { note ->
                val size = pageSource.getPageSize(idx)
                // Notes are scaled from the page's source size to the edge length that scale gives
                // for that page.
                MarkupSearch.scaleNote(
                    note,
                    sourceWidth = size.first,
                    sourceHeight = size.second,
                    captureEdge = scale(idx),
                )
            }
        } catch (_: Throwable) {
            null
        }
    },
)
