package com.garrelia.core.media

import kotlinx.serialization.Serializable

/**
 * The kind of media a title holds.
 */
@Serializable
public enum class MediaKind2 {
    /**
     * Serialized by constant name, so renaming a constant changes stored values.
     */
    album,
    audiobook,
    series,
    movie,
    ;

    public companion object {
        /** Every kind except [audiobook]. */
        public val supported: List<MediaKind2> = listOf(album, series, movie)
    }
}

/** The same kinds under the names the media code also calls them by. */
public typealias MediaType = MediaKind2
public typealias MediaCategory = MediaKind2
public typealias MediaGroup = MediaKind2
