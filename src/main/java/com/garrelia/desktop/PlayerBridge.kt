package com.garrelia.desktop

import com.garrelia.core.media.PlaybackControl
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Exposes [AudioPlayer] through the shared [PlaybackControl] interface.
 */
internal class PlayerBridge(val engine: AudioPlayer) : PlaybackControl {
    override val chapterIndex: Int get() = engine.tracks.size
    override val segmentIndex: Int get() = engine.trackIndex
    override val position: Double get() = engine.position
    override val duration: Double get() = engine.duration
    override val isPlaying: Boolean get() = engine.active
    override val isFinished: Boolean get() = engine.running
    override fun seek(seconds: Double) {
        engine.seek(seconds)
    }

    override fun pause() {
        engine.togglePause()
    }

    override suspend fun seekTo(
        trackIndex: Int,
        immediate: Boolean,
    ) {
        // The track is only requested here; the loop below observes the result.
        engine.requestTrack(trackIndex, immediate)
        // Suspend until the player reports the requested track loaded,
        // bounded so a track that fails to load cannot block the caller forever.
        withTimeoutOrNull(3_000) {
            // Waits at least 100 ms even when the requested track is already current.
            delay(100)
            // Loaded means the index matches and a positive duration is known. After 3 s it
            // returns anyway, with no signal to the caller.
            while (engine.trackIndex != trackIndex || engine.duration <= 0.0) {
                delay(50)
            }
        }
    }
}
