package com.garrelia.core.home

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A named list of books.
 *
 * `id` defaults to a random UUID string.
 */
@Serializable
data class ReadList(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val items: List<ReadListItem> = emptyList(),
    val hidesRead: Boolean = false,
    val updatedAt: Long = 0L,
)
