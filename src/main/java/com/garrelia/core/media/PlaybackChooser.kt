package com.garrelia.core.media

/**
 * Decides what the play action should start.
 */
object PlaybackChooser {

    enum class PlaybackAction {
        /** Start the audiobook from the current position. */
        playAudiobookFromHere,

        /** Start text-to-speech read-aloud from the current position. */
        readAloudFromHere,

        /** Nothing to start. */
        nothing
    }

    /**
     * Nothing starts unless [canStart] holds and nothing is [alreadyActive]; then the
     * audiobook is preferred over read-aloud.
     */
    fun chooseAction(
        canStart: Boolean,
        alreadyActive: Boolean,
        audioAvailable: Boolean,
        readAloudAvailable: Boolean,
    ): PlaybackAction =
        if (canStart && !alreadyActive) {
            // Audio wins when both are available, and read-aloud is the fallback.
            if (audioAvailable) PlaybackAction.playAudiobookFromHere
            else if (readAloudAvailable) PlaybackAction.readAloudFromHere
            else PlaybackAction.nothing
        } else {
            // A refused start or an active session gives nothing, whatever audio or read-aloud
            // availability is.
            PlaybackAction.nothing
        }

    /** True when neither sibling audio nor text-to-speech is active. */
    fun neitherActive(audioActive: Boolean, readAloudActive: Boolean): Boolean =
        !audioActive && !readAloudActive
}
