package com.garrelia.core.media

/**
 * Metadata for a single media track.
 */
data class MediaMetadataTrack(
    val title: String,
    val artists: List<String> = emptyList(),
    val disc: Int? = null,
    val number: Int? = null,
    val season: Int? = null,
    val duration: Double? = null,
    val date: String? = null,
    val summary: String? = null,
)
