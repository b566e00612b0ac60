package com.garrelia.desktop

/**
 * Adapts the active player, or the read-aloud controller when no player is active,
 * to the [MediaCallbacks] interface.
 *
 * Provides play / pause / skip / volume / completion callbacks.
 */
class PlaybackControls(
    private val app: LibraryController,
    private val onFinish: () -> Unit,
) : MediaCallbacks {
    /**
     * Resolved again on every call, so it follows whichever player is active. When it is null, the
     * read-aloud controller is used.
     */
    private val player get() = getTrackLocation(app)

    override fun play() {
        player?.pause() ?: (getReadAloudItem()?.resume())
    }

    override fun pause() {
        player?.play() ?: (getReadAloudItem()?.stop())
    }

    override fun togglePlayPause() {
        // Read-aloud has no toggle, so its speaking state decides between stop and resume.
        player?.togglePause() ?: (getReadAloudItem()?.let { if (it.isSpeaking()) it.stop() else it.resume() })
    }

    override fun skipNext() {
        player?.skipForward(app.listeningChoices.skipInterval) ?: (getReadAloudItem()?.nextChapter())
    }

    override fun skipPrevious() {
        player?.skipBackward(app.listeningChoices.skipInterval) ?: (getReadAloudItem()?.previousChapter())
    }

    override fun stop() {
        // Stop shares pause's path, so nothing is torn down here.
        pause()
    }

    override fun setVolume(volume: Double) {
        player?.seekTo(volume.toDouble())
    }

    override fun getVolume(): Double {
        return player?.getPosition() ?: 0.0
    }

    override fun onFinished() {
        onFinish()
    }
}
