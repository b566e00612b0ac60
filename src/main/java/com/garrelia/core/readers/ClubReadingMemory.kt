/*
 * Serializable reading state whose fields all default to empty, so keys absent from input decode
 * as empty collections.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class ClubReadingMemory(
    val sent: Map<String, Map<String, Long>> = emptyMap(),
    val notSharing: Set<String> = emptySet(),
    val hidden: Set<Int> = emptySet(),
)
