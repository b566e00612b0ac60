package com.garrelia.desktop

/**
 * What the desktop's media controls (MPRIS on Linux) can do with what plays: the player, or the
 * book being read aloud when nothing plays.
 */
interface MediaCallbacks {
    /** Where playback is, in seconds. */
    val position: Double

    fun play()

    fun pause()

    fun playPause()

    fun stop()

    fun next()

    fun previous()

    /** Goes to [seconds] from the start of what plays. */
    fun seek(seconds: Double)

    /** Brings the app's window to the front. */
    fun raise()
}
