package com.garrelia.core.media

/** Runs an action after a delay given in milliseconds. */
fun interface DelayedRunner {
    /**
     * millis is in milliseconds, unlike the second-based subtitle offsets.
     */
    fun after(millis: Long, action: () -> Unit)
}
