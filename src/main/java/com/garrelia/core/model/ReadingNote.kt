package com.garrelia.core.model

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * If decoded JSON lacks a field its default applies, so a note without id gets a fresh random id
 * on every decode, and updatedAt falls back to createdAt.
 */
@Serializable
data class ReadingNote(
    val id: String = UUID.randomUUID().toString(),
    val bookId: String,
    val format: BookFormat,
    val locationLabel: String? = null,
    val text: String = "",
    val color: NoteColor = NoteColor.yellow,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val quote: String? = null,
    val chapterPath: String? = null,
    val rangeStart: Int? = null,
    val rangeEnd: Int? = null,
    val page: Int? = null,
    val style: JsonObject? = null,
    val extra: JsonObject? = null,
    val locator: JsonObject? = null
) {
    /** Whether this note has a chapter path and a non-empty range within it */
    fun hasValidRange(): Boolean =
        chapterPath != null && rangeStart != null && rangeEnd != null && rangeEnd > rangeStart

    /** Whether this note's text is blank */
    fun isTextBlank(): Boolean = text.isBlank()

    /**
     * Checks if this note matches a search query (case-insensitive).
     * Searches in: text, locationLabel, quote.
     */
    fun matchesQuery(query: String): Boolean {
        val q = query.trim().lowercase()
        // A blank or whitespace-only query matches every note.
        if (q.isEmpty()) return true
        if (text.lowercase().contains(q)) return true
        // A null label or quote never matches.
        if (locationLabel?.lowercase()?.contains(q) == true) return true
        if (quote?.lowercase()?.contains(q) == true) return true
        return false
    }
}
