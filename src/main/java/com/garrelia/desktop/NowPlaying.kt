package com.garrelia.desktop

/**
 * Metadata of the track now playing.
 */
data class NowPlaying(
    val id: String,
    val title: String,
    val album: String? = null,
    val artists: List<String> = emptyList(),
    val length: Double = 0.0,
    val playing: Boolean,
    /** True when there is a next track. */
    val canGoNext: Boolean = false,
    /** True when there is a previous track. */
    val canGoPrevious: Boolean = false,
    /** True when seeking is possible. */
    val canSeek: Boolean = false,
    /** Cover-art location, or null when there is none. */
    val artUrl: String? = null,
    /** Playback rate. */
    val rate: Double = 1.0,
)
