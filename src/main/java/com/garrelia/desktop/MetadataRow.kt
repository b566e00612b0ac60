/*
 * Holds Compose-observable state for one media metadata lookup: the query being edited, its year
 * as editable text, merged results, per-source outcomes, and loading, selection, visibility and
 * error values. MediaCollectLambda writes selectionMap, selectedList and items as each source's
 * lookup completes.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.media.MediaMetadataParser
import com.garrelia.core.media.MediaMetadataQuery
import com.garrelia.core.media.MediaMetadataResult
import com.garrelia.core.media.MetadataSource
import kotlinx.coroutines.Job

class MetadataRow(query: MediaMetadataQuery) {
    var item by mutableStateOf(query)
    /**
     * Starts as the query's year in text form, or an empty string when the year is null.
     */
    var numberText by mutableStateOf(query.year?.toString().orEmpty())
    var items by mutableStateOf<List<MediaMetadataResult>>(emptyList())
    val selectionMap = mutableStateMapOf<MetadataSource, MediaMetadataParser.SourceOutcome>()
    val selectedList = mutableStateListOf<MetadataSource>()
    var loading by mutableStateOf(false)
    var selected by mutableStateOf<MetadataSource?>(null)
    var visible by mutableStateOf(false)
    var errorText by mutableStateOf<String?>(null)
    /**
     * job and flag are plain fields rather than snapshot state, so writing them triggers no
     * recomposition.
     */
    var job: Job? = null
    var flag = false
}
