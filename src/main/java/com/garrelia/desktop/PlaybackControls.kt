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
        player?.play() ?: (getReadAloudItem()?.resume())
    }

    override fun pause() {
        player?.pause() ?: (getReadAloudItem()?.stop())
    }

    override fun playPause() {
        // Read-aloud has no toggle, so its speaking state decides between stop and resume.
        player?.togglePause() ?: (getReadAloudItem()?.let { if (it.isSpeaking) it.stop() else it.resume() })
    }

    override fun next() {
        player?.skipForward(app.listeningChoices.jumpSeconds) ?: (getReadAloudItem()?.nextChapter())
    }

    override fun previous() {
        player?.skipBackward(app.listeningChoices.jumpSeconds) ?: (getReadAloudItem()?.previousChapter())
    }

    override fun stop() {
        // Stop shares pause's path, so nothing is torn down here.
        pause()
    }

    override fun seek(seconds: Double) {
        player?.seekTo(seconds)
    }

    override val position: Double
        get() = player?.position ?: 0.0

    override fun raise() {
        onFinish()
    }
}
