package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Lote de cambios de sincronización.
 */
@Serializable
data class SyncChanges(
    val items: List<SyncChange> = emptyList(),
    val next: Int = 0,
    val more: Boolean = false,
)
