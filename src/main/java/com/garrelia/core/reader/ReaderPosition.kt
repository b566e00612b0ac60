package com.garrelia.core.reader

/**
 * Where playback starts: from the top (`Beginning`), at an exact place (`Place`), or off the saved
 * position (`WhereStopped`).
 */
sealed interface ReaderPosition {
    /** Resume off the saved (`chapter`, `place`, `progress`) — defaults to the start if it's finished. */
    data object WhereStopped : ReaderPosition

    /** From the top. */
    data object Beginning : ReaderPosition

    /** An exact place: which chapter, and where within its text. */
    data class Place(val chapter: Int, val offset: Int) : ReaderPosition
}
