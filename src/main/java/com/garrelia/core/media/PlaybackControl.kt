package com.garrelia.core.media

/**
 * What the reader needs to ask of audio — where it is and how to move it.
 */
interface PlaybackControl {
    val isPlaying: Boolean
    val position: Double
    val isFinished: Boolean

    val chapterIndex: Int
    val segmentIndex: Int

    fun pause()
    val duration: Double

    /**
     * Moves by time, unlike seekTo, which moves by entry index.
     */
    fun seek(time: Double)

    /** Moves playback to the entry at [index]. */
    suspend fun seekTo(index: Int, immediate: Boolean)
}
