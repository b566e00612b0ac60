package com.garrelia.core.media

import kotlinx.serialization.Serializable

/** Choices for listening: the repeat mode and how far a jump goes. */
@Serializable
data class ListeningChoices(
    val repeat: PlaybackRepeat = PlaybackRepeat.off,
    /** In minutes. */
    val jumpMinutes: Double = 1.0,
) {
    /**
     * Worked out from jumpMinutes by JumpTime each time it is read.
     */
    val jumpSeconds: Double get() = JumpTime.toSeconds(jumpMinutes)
}
