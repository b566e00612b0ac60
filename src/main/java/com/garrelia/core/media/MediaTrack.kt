package com.garrelia.core.media

import kotlinx.serialization.Serializable

/**
 * One track of a `media` book: chapter (`audiobook`) / track (`album`) /
 * episode (`series`) / part (`movie`). [file] is the track's media file.
 */
@Serializable
data class MediaTrack(
    val file: String,
    val title: String,
    val artists: List<String> = emptyList(),
    val composers: List<String> = emptyList(),
    val disc: Int? = null,
    val number: Int? = null,
    /** How many tracks the tags say there are on the disc; null when not told. */
    val trackTotal: Int? = null,
    val season: Int? = null,
    val duration: Double? = null,
    val year: Int? = null,
    val date: String? = null,
    val genres: List<String> = emptyList(),
    val summary: String? = null,
    val lyrics: String? = null,
) {
    /** [title], or "Track N"/"Chapter N"/"Episode N"/"Part N" when untagged. */
    fun displayTitle(mediaType: MediaType): String =
        title.ifEmpty {
            // A missing number becomes 1, so untitled, unnumbered tracks all read "Track 1". Only
            // an empty title gets here; a blank one is kept.
            val n = number ?: 1
            // This when is the block's result, so it must cover every MediaType.
            when (mediaType) {
                MediaType.audiobook -> "Chapter $n"
                MediaType.album -> "Track $n"
                MediaType.series -> "Episode $n"
                MediaType.movie -> "Part $n"
            }
        }
}
