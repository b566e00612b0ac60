package com.garrelia.core.media

/** Checks whether the media has at most one track. */
object TrackCountCheck {

    fun hasAtMostOneTrack(info: MediaInfo?): Boolean {
        // Null info or null tracks counts as zero tracks, which passes.
        val trackCount = info?.tracks?.size ?: 0
        return trackCount <= 1
    }
}
