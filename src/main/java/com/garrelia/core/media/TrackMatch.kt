package com.garrelia.core.media

/** A track paired with the metadata found for it. */
data class TrackMatch(val track: MediaTrack, val found: MediaMetadataTrack)
