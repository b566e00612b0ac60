package com.garrelia.core.media

/** The raw-player operations [PlaybackController] drives. */
interface PlayerSink<T> {
    fun loadItem(item: T)
    fun play()
    fun pause()
    /**
     * Restarts the loaded item; skipNext uses it when nothing else loads.
     */
    fun replay()
    fun setVolume(volume: Double)
    fun release()
}
