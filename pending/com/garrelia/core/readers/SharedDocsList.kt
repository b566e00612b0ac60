package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * File-private wrapper; a missing docs key decodes as an empty list.
 */
@Serializable
private data class SharedDocsList(val docs: List<SharedDoc> = emptyList())
