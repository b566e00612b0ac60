package com.garrelia.core.media

import kotlinx.serialization.Serializable

/** Replay mode governing track advancement. */
@Serializable
enum class PlaybackRepeat(val label: String) {
    off("Off"),
    all("The Whole Playlist, Album or Book"),
    one("The Track or Chapter");

    /** The next track to play, or null when playback stops. */
    fun nextIndex(current: Int, count: Int): Int? = when {
        // One repeats only an in-range current; otherwise it advances as usual.
        this == one && current in 0 until count -> current
        current + 1 < count -> current + 1
        this == all && count > 0 -> 0
        else -> null
    }

    companion object {
        /**
         * Lists off, one, all, which is not the declaration order.
         */
        val modes: List<PlaybackRepeat> = listOf(off, one, all)
    }
}
