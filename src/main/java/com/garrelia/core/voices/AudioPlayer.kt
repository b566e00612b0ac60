package com.garrelia.core.voices

/** Plays an in-memory float32 clip, abortable partway through. */
interface AudioPlayer {
    /**
     * Plays [audio] at [sampleRate], observing [isCancelled] and reporting the
     * playback position through [onProgress].
     */
    fun play(
        audio: FloatArray,
        sampleRate: Int,
        isCancelled: () -> Boolean,
        onProgress: (Int) -> Unit = {},
    ): Boolean

    /** Interrupts an in-progress [play]. */
    fun stop()

    /** Releases the player's output resources. Does nothing by default. */
    fun release() {}
}
