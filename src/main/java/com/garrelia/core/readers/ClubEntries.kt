/*
 * Serializable list of club-book entries; a missing books key decodes as an empty list.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
internal data class ClubEntries(
    val books: List<ClubBookEntry> = emptyList(),
)
