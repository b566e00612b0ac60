package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Server response to a sync push.
 */
@Serializable
data class SyncPushResult(
    val accepted: Int = 0,
    val full: Boolean = false,
    val waitingFor: List<String> = emptyList(),
    val newer: List<SyncChange> = emptyList(),
    val used: Int = 0,
    val limit: Int = 0,
)
