package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * The `/readers/events` drain envelope: a `status` plus the batch of `signals`.
 * Both fields are optional on the wire and default to `"accepted"` and an empty
 * list when absent.
 */
@Serializable
data class ReadersSignals(
    val status: String = "accepted",
    val signals: List<ReadersSignal> = emptyList(),
)
