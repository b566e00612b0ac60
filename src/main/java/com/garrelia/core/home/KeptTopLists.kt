package com.garrelia.core.home

import kotlinx.serialization.Serializable

/**
 * Snapshot of the Home top lists kept for later, persisted through kotlinx.serialization.
 *
 * @param withNYT       defaults to false when absent.
 * @param hidden        defaults to an empty set when absent.
 * @param added         defaults to an empty set when absent.
 * @param failed        defaults to an empty set when absent.
 * @param origin        the region origin of the lists; null when absent.
 */
@Serializable
data class KeptTopLists(
    val region: String,
    val fetchedAt: Long,
    val lists: List<TopList>,
    val withNYT: Boolean = false,
    val hidden: Set<TopListSource> = emptySet(),
    val added: Set<TopListSource> = emptySet(),
    val failed: Set<TopListSource> = emptySet(),
    val origin: CountrySource? = null,
)
