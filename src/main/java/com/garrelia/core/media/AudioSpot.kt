package com.garrelia.core.media

import kotlinx.serialization.Serializable

/** A position in audio: a track and a time within it. */
@Serializable
data class AudioSpot(
    val track: Int,
    val time: Double,
)
