package com.garrelia.core.media

/** Seeks right away to the entry after [index]. */
suspend fun PlaybackControl.seekAfter(index: Int) {
    // Passes index + 1 unchecked; e.g. index 4 seeks to entry 5.
    seekTo(index + 1, immediate = true)
}
