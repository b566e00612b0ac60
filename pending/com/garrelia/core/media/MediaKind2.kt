package com.garrelia.core.media

import kotlinx.serialization.Serializable

/**
 * The kind of media a title holds.
 */
@Serializable
public enum class MediaKind {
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
        public val supported: List<MediaKind> = listOf(album, series, movie)
    }
}
