/*
 * Serializable wrapper for a SharedHere list; a missing here field decodes as empty.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
internal data class SharedHereList(
    val here: List<SharedHere> = emptyList()
)
