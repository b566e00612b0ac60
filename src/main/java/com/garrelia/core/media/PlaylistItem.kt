package com.garrelia.core.media

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One entry of a playlist: a file of a book, named by the book's key and the file's name, with
 * what is shown for it. Each entry has its own [id], so the same track can stand twice.
 */
@Serializable
data class PlaylistItem(
    val id: String = UUID.randomUUID().toString(),
    /** The key of the book the file belongs to. */
    val book: String,
    /** The file's name within the book. */
    val file: String,
    val title: String,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    /** In seconds; null when not known. */
    val duration: Double? = null,
)
