package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Wrapper; a missing docs key decodes as an empty list.
 */
@Serializable
internal data class SharedDocsList(val docs: List<SharedDoc> = emptyList())
