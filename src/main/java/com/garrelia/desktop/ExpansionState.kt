/*
 * Holds Compose-observable state for a metadata search across several sources: the query client,
 * merged results, per-source outcomes, a list of sources, and loading, error, busy and status
 * values that recompose readers when changed.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.client.BookSearchClient
import com.garrelia.core.client.MetadataQuery
import com.garrelia.core.client.MetadataResult
import com.garrelia.core.client.MetadataSource
import kotlinx.coroutines.Job

/**
 * The metadata search's state; same shape as MetadataRow, using the client package types.
 */
class ExpansionState(client: MetadataQuery) {
    var client by mutableStateOf(client)
    var entries by mutableStateOf<List<MetadataResult>>(emptyList())
    /**
     * Snapshot map, so composables reading it recompose when an outcome for a source is added or
     * replaced.
     */
    val itemMap = mutableStateMapOf<MetadataSource, BookSearchClient.SourceOutcome>()
    val itemList = mutableStateListOf<MetadataSource>()
    var loading by mutableStateOf(false)
    var errorText by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var statusText by mutableStateOf<String?>(null)
    /**
     * job and flag are plain fields rather than snapshot state, so writing them triggers no
     * recomposition.
     */
    var job: Job? = null
    var flag = false
}
