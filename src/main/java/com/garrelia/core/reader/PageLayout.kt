package com.garrelia.core.reader

/**
 * Whether the text that follows the one being read aloud is laid out and ready, so that reading
 * can go on into it. The reader reports it with [setReady]; [next] and [reset] take it back.
 */
class PageLayout {
    private var ready = false
    private var listener: (Boolean) -> Unit = {}

    val isReady: Boolean get() = ready

    /** Told each time the readiness changes. */
    fun setReadyListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }

    fun setReady(value: Boolean) {
        if (ready == value) return
        ready = value
        listener(value)
    }

    /** Moves on into the text that was ready; what follows it is not known to be ready yet. */
    fun next() = setReady(false)

    fun reset() = setReady(false)
}
