/*
 * Holds a serializable book entry with library metadata and derives values for keying, display,
 * origin checks, audiobook detection and text search. Audiobook detection checks media info first,
 * then file format names against BookFormat.audioExtensions, then tags through the companion's tag
 * check.
 */
package com.garrelia.core.model

import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.media.MediaKind2
import kotlinx.serialization.Serializable

@Serializable
data class BookRecord(
    val id: String,
    val calibreId: Int? = null,
    val title: String,
    val authors: List<String> = emptyList(),
    val series: String? = null,
    val seriesIndex: Double? = null,
    val tags: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
    val publisher: String? = null,
    val publishedAt: Long? = null,
    val rating: Int? = null,
    val descriptionHTML: String? = null,
    val files: List<BookFile> = emptyList(),
    val coverURL: String? = null,
    val updatedAt: Long? = null,
    val fileSizeBytes: Long? = null,
    val libraryID: String? = null,
    val identifiers: Map<String, String> = emptyMap(),
    /** Optional media metadata. */
    val media: MediaInfo? = null
) {
    val key: String
        get() = "${libraryID.orEmpty()}\u001F$id"

    val firstLanguage: String?
        get() = languages.firstOrNull()

    val authorsText: String
        get() = if (authors.isEmpty()) Localizer.localize("Unknown") else authors.joinToString(" & ")

    /**
     * A null libraryID yields false here and in isStorage.
     */
    val isLocal: Boolean
        get() = libraryID?.startsWith("local:") ?: false

    val isStorage: Boolean
        get() = libraryID?.startsWith("storage:") ?: false

    /** Audiobook detection. Prefers explicit MediaInfo.kind, falls back to
     *  audio file extensions, then audiobook tags. */
    val isAudiobook: Boolean
        get() {
            // When media is present its kind alone decides, so a non-audiobook kind returns false
            // even if files or tags look like audio.
            media?.let { return it.kind == MediaKind2.audiobook }
            if (files.any { BookFormat.audioExtensions.contains(it.formatName.lowercase()) }) return true
            return tags.any { isAudiobookTag(it) }
        }

    fun matchesQuery(query: String): Boolean {
        val q = query.trim().lowercase()
        // A blank or whitespace-only query matches every record.
        if (q.isEmpty()) return true
        if (title.lowercase().contains(q)) return true
        if (authors.any { it.lowercase().contains(q) }) return true
        if (tags.any { it.lowercase().contains(q) }) return true
        // A null series or publisher counts as no match.
        if (series?.lowercase()?.contains(q) == true) return true
        if (publisher?.lowercase()?.contains(q) == true) return true
        return false
    }

    companion object {
        /**
         * Test if a tag string looks like an audiobook tag. Strips all
         * non-letters and compares to "audiobook" / "audiobooks".
         */
        fun isAudiobookTag(tag: String): Boolean {
            // For example, "Audio-Book 2" reduces to "audiobook" and matches.
            val letters = tag.lowercase().filter { it.isLetter() }
            return letters == "audiobook" || letters == "audiobooks"
        }
    }
}
